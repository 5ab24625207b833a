/*
 * A ResponseParse subclass with JSONObject as its parsed type and no members of its own.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.parse.ResponseParse

class AutoListByIdResponse : ResponseParse<JSONObject>()
