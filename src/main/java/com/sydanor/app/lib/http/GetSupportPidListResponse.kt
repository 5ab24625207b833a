/*
 * Binds ResponseParse to fastjson JSONObject, adding no members or behaviour.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.parse.ResponseParse

class GetSupportPidListResponse: ResponseParse<JSONObject>()
