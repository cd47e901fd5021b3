/*
 * Result type for the edit-ticket query. Its onParse only defers to the base.
 */
package com.syderia.enforcement.model.web;

import com.syderia.model.web.JsonResult;

public class EditTicketJsonResult extends JsonResult<EditTicketJsonResult>
{
    @Override
    protected void onParse()
    {
        super.onParse();
    }
}
