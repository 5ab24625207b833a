/*
 * Declares a ResponseParse subclass typed to GroupDeviceInfoPo, adding no members.
 */
package com.sydanor.app.lib.http

import com.sydanor.app.lib.http.parse.ResponseParse
import com.sydanor.app.lib.http.pojo.GroupDeviceInfoPo

class GroupDeviceInfoResponse : ResponseParse<GroupDeviceInfoPo>()
