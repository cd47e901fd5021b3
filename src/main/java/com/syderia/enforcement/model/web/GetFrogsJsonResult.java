package com.syderia.enforcement.model.web;

import com.syderia.enforcement.model.Job;
import com.syderia.model.web.JsonResult;
import com.syderia.model.web.PagingInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Parses the "Frogs" array into a list of Job objects and the "PagingInfo" object into paging
 * data.
 */
public class GetFrogsJsonResult extends JsonResult<GetFrogsJsonResult>
{

    private List<Job> _jobs;
    private PagingInfo _pagingInfo;

    @Override
    protected void onParse()  {
        super.onParse();
        try {
            // The list is created before any parsing, so it exists even when a later step fails,
            // holding the Jobs read up to that point.
            _jobs = new ArrayList<Job>();
            JSONArray arr = getJson().getJSONArray("Frogs");

            if (arr !=null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    _jobs.add(new Job(arr.getJSONObject(i)));
                }
            }

            // This comes after the array, so a failure in the array leaves the paging info null.
            // Any exception is printed, not thrown.
            _pagingInfo = new PagingInfo(getJson().getJSONObject("PagingInfo"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<Job> getJobs()
    {
        return _jobs;
    }

    public PagingInfo getPagingInfo()
    {
        return _pagingInfo;
    }
}
