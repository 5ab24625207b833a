/*
 * Adds no members, so ResponseParse does all parsing, typed to a raw JSONObject.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.parse.ResponseParse

class RoomListResponse : ResponseParse<JSONObject>() {
}
