package com.sydanor.app.lib.utils

/**
 * Process-wide mutable strings, empty until assigned, with no locking.
 */
object ParamsUtils {
    var AvTipDeviceCallAPP:String = ""
    var AvTipDeviceCallsessionId:String = ""
    var AVchaxun:String = ""
    var AVMpaasCall:String = ""
    var TinyCallAPP:String = ""


}
