/*
 * Wraps one bridge request as a no-argument function. Running it hands the event, context and
 * result object to the BLE channel's device-state handler.
 */
package com.sydanor.app.lib.mpaas

import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event

internal class GetDeviceStateAction(
    private val mpaas: WifiBleMpaas,
    private val event: H5Event,
    private val context: H5BridgeContext,
    private val result: JSONObject
): () -> Unit{
    override fun invoke() {
        mpaas.bleMpaas.channelImpl.onGetDeviceState(event,context,result)
    }
}
