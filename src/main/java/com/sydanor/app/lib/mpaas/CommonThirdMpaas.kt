/*
 * Opens a generic mPaaS page by wrapping the given URL in a G24Device named after the title with a
 * fixed id, so the Mpaas base can treat it like a device page. Its channel supplies a title bar
 * that shows the same title.
 */
package com.sydanor.app.lib.mpaas

import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.mpaas.abs.Mpaas
import com.sydanor.app.lib.mpaas.cnav.CommonMpaasTitleView
import com.sydanor.net.device.impl.G24Device
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView

/**
 * The device is built inside the superclass constructor call, so it exists before any property of
 * this class is set.
 */
class CommonThirdMpaas( mpaasUrl: String,  private val title: String) : Mpaas(
    G24Device().apply {
        this.deviceName = title
        this.deviceId = "common_00000000000000000"
        this.mpassUrl = mpaasUrl
    }
) {

    // Created once per instance, so channelImpl always returns the same channel.
    override val channelImpl: MpaasChannel = CommonChannel()

    // Inner class so it can read the outer title when building the nav bar.
    protected inner class CommonChannel: MpaasChannelBaseImpl() {
        override fun getCustomTitleNav(): BaseAbsTitleView {
            return CommonMpaasTitleView(AppInit.context, title)
        }

        override fun onUpdateFirmWare(event: H5Event, context: H5BridgeContext, result: JSONObject) {
        }
    }
}
