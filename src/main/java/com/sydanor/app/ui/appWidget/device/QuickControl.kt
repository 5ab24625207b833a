/*
 * Holds a device's quick-control state: init copies online, switch, deviceID, name and ioca from
 * the constructor, while model and dpIdValues stay null until assigned.
 */
package com.sydanor.app.ui.appWidget.device

import com.sydanor.app.lib.http.pojo.DeviceModelV2Po

class QuickControl(online: Boolean?, switch: String?, deviceID: String?, name: String?, ioca: String?) {
    var model:DeviceModelV2Po.DeviceModel? = null
    var switch: String? = null
    /**
     * init overwrites this false, even with null.
     */
    var online: Boolean? = false
    var deviceID: String?
    var name: String?
    var ioca: String?
    var dpIdValues: Map<String, Any>? = null

    init {
        this.switch = switch
        this.online = online
        this.deviceID = deviceID
        this.name = name
        this.ioca = ioca
    }
}
