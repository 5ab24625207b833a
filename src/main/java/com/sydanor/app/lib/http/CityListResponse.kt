/*
 * Declares a ResponseParse subclass typed to JSONObject, adding no members.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.parse.ResponseParse

class CityListResponse : ResponseParse<JSONObject>()
