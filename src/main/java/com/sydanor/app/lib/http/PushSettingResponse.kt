/*
 * Adds no members, so ResponseParse does all parsing, typed to PushSettingPo.
 */
package com.sydanor.app.lib.http

import com.sydanor.app.lib.http.parse.ResponseParse
import com.sydanor.app.lib.http.pojo.PushSettingPo

class PushSettingResponse : ResponseParse<PushSettingPo>() {
}
