/*
 * Fixes ResponseParse to JSONObject, so the response stays a raw JSON object.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.parse.ResponseParse

class GetServerTimestampResponse: ResponseParse<JSONObject>()
