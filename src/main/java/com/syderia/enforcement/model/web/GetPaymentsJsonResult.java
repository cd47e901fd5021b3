package com.syderia.enforcement.model.web;

import com.syderia.enforcement.model.Payment;
import com.syderia.model.web.JsonResult;
import com.syderia.model.web.PagingInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses the "Payments" array into Payment objects and the "PagingInfo" object into paging data.
 */
public class GetPaymentsJsonResult extends JsonResult<GetPaymentsJsonResult>
{

    private List<Payment> _payments;
    private PagingInfo _pagingInfo;

    @Override
    protected void onParse()
    {
        super.onParse();
        
        try
        {
            // The list exists before parsing starts, so on failure it keeps the payments read so
            // far.
            _payments = new ArrayList<Payment>();
            JSONArray arr = getJson().getJSONArray("Payments");
            
            if (arr !=null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    _payments.add(new Payment(arr.getJSONObject(i)));
                }
            }
            
            // Read after the array, so a JSONException anywhere earlier leaves the paging info
            // null. The exception is printed, not rethrown.
            _pagingInfo = new PagingInfo(getJson().getJSONObject("PagingInfo"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
    }
    
    public List<Payment> getPayments()
    {
        return _payments;
    }

    public PagingInfo getPagingInfo()
    {
        return _pagingInfo;
    }
}
