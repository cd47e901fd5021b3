package com.syderia.enforcement.model.web;

import com.syderia.model.web.JsonResult;

/**
 * Result type with no fields of its own, so only the base JsonResult parsing applies.
 */
public class UpdateLocationJsonResult extends JsonResult<UpdateLocationJsonResult> {

}
