/*
 * Declares a ResponseParse subclass typed to FirmwareVersionInfoPo, adding no members.
 */
package com.sydanor.app.lib.http

import com.sydanor.app.lib.http.parse.ResponseParse
import com.sydanor.app.lib.http.pojo.FirmwareVersionInfoPo

class FirmwareVerInfoResponse : ResponseParse<FirmwareVersionInfoPo>()
