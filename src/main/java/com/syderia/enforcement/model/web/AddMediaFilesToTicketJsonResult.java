/*
 * Result type for the add-media-files-to-ticket query, with no fields of its own.
 */
package com.syderia.enforcement.model.web;

import com.syderia.model.web.JsonResult;

public class AddMediaFilesToTicketJsonResult extends JsonResult<AddMediaFilesToTicketJsonResult>
{
}
