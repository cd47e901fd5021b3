/*
 * Adds nothing to JsonResult; the class only gives this reply its own type, naming itself as the
 * type argument.
 */
package com.syderia.permits.model.web;

import com.syderia.model.web.JsonResult;

public class AddPermitNotificationJsonResult extends JsonResult<AddPermitNotificationJsonResult> {
}
