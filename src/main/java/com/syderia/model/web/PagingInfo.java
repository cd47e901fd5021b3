/*
 * Paging state for list queries. It is either read from a reply's paging object or started from a
 * page size alone. It moves one page at a time and is written back as a JSON fragment without
 * braces.
 */
package com.syderia.model.web;

import org.json.JSONException;
import org.json.JSONObject;

public class PagingInfo {

    private int _page;
    private int _pageSize;

    private boolean _hasPreviousPage;
    private boolean _hasNextPage;

    public PagingInfo(JSONObject pagingJson) {
        // If a key is missing, the exception is printed and the fields read before it keep their
        // values, while later ones stay 0 or false.
        try {
            _page = pagingJson.getInt("Page");
            _pageSize = pagingJson.getInt("PageSize");

            _hasPreviousPage = pagingJson.getBoolean("HasPreviousPage");
            _hasNextPage = pagingJson.getBoolean("HasNextPage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The page starts at 0, and both has-page flags start false.
     */
    public PagingInfo(int pageSize) {
        _pageSize = pageSize;
    }


    public int getPage() {
        return this._page;
    }

    public int getPageSize() {
        return this._pageSize;
    }

    public boolean getHasPreviousPage() {
        return this._hasPreviousPage;
    }

    public boolean getHasNextPage() {
        return this._hasNextPage;
    }

    public void incrementPage() {
        _page++;
    }

    public void decrementPage() {
        _page--;
    }

    public String getJsonString() {
        // For page 2 and size 20 this gives "Page":2, "PageSize":20. There are no surrounding
        // braces, so it has to be placed inside an object.
        return String.format("\"Page\":%d, \"PageSize\":%d", _page, _pageSize);
    }

}
