package com.sydanor.app.lib.utils

/**
 * Process-wide mutable strings, empty until assigned, with no locking.
 */
object ParamsUtils {
    var avTipDeviceCallAPP:String = ""
    var avTipDeviceCallsessionId:String = ""
    var AVchaxun:String = ""
    var AVMpaasCall:String = ""
    var tinyCallAPP:String = ""

    // WebRtcActivity: the call marks per device, whether a call is up, and the device and session
    // of the WebRTC call.
    val avMpaasCall: MutableMap<String, String> = mutableMapOf()
    var calling: Boolean = false
    var webRtcCallDevice: String = ""
    var webRtcSessionId: String = ""

}
