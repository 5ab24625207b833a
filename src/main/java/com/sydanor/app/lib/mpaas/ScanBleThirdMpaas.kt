/*
 * Opens a scanning mini-program page bound to a fixed BleThirdDevice and tracks which BLE device
 * the page has connected to. When the page reports a connection, the channel moves its BLE
 * callback registration from the previous MAC to the new one. Destroying the channel removes the
 * last registration.
 */
package com.sydanor.app.lib.mpaas

import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.mpaas.cnav.ScanMpaasTitleView
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.impl.third.BleThirdDevice
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView

class ScanBleThirdMpaas : BleThirdMpaas(BleThirdDevice().apply {
    deviceId = "scan_00000000000000000"
    mpassUrl = "YOUR_MPAAS_APP_ID"
}) {
    override val channelImpl: MpaasChannel  = ScanChannel()

    // Passes the code as a "qrcode" start parameter when one is given; otherwise opens with no
    // parameters.
    fun openScan(qrcode: String? = null) {
        qrcode?.let {
            open(mutableMapOf("qrcode" to it))
        } ?: open()
    }

    protected inner class ScanChannel : BleThirdMpaasChannel() {

        override fun getCustomTitleNav(): BaseAbsTitleView {
            return ScanMpaasTitleView(AppInit.context) {
            }
        }

        override fun onDestory() {
            super.onDestory()
            beforeMac?.let {
                NetApi.rmBleCallbackListener(it)
            }
        }

        override fun onBleConnect(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            // Any earlier registration is removed even if the event carries no data, in which case
            // beforeMac keeps the old MAC.
            super.onBleConnect(event, context, result)
            beforeMac?.let {
                NetApi.rmBleCallbackListener(it)
            }
            val json = event.param.getJSONObject("data")
            json?.let {
                val mac = it.getString("mac")
                NetApi.addBleCallbackListener(mac,this@ScanChannel)
                beforeMac = mac
            }
        }

    }

    // Held on the outer object and read by the channel, so the last registered MAC is still there
    // for cleanup in onDestory.
    private var beforeMac: String? = null

}
