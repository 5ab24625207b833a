/*
 * Adds no members, so ResponseParse does all parsing, typed to GroupDeviceInfoPo.
 */
package com.sydanor.app.lib.http

import com.sydanor.app.lib.http.parse.ResponseParse
import com.sydanor.app.lib.http.pojo.GroupDeviceInfoPo

class GroupInfoResponse : ResponseParse<GroupDeviceInfoPo>() {
}
