/*
 * Declares a response parser whose result type is a fastjson JSONObject.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.parse.ResponseParse

class GetAutoDeviceConditionByIdResponse : ResponseParse<JSONObject>()
