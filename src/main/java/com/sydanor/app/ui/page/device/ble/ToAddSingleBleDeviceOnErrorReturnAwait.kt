/*
 * Wraps an IAwait so that any Throwable from the wrapped await becomes an empty JSONObject.
 * Callers never see an exception and can only tell a failure by the empty result.
 */
package com.sydanor.app.ui.page.device.ble

import com.alibaba.fastjson.JSONObject
import rxhttp.IAwait

class ToAddSingleBleDeviceOnErrorReturnAwait(private val newAwait: IAwait<JSONObject?>): IAwait<JSONObject?> {
    override suspend fun await(): JSONObject? {
        try {
            return newAwait.await()
        }catch (e :Throwable){
            return JSONObject()
        }
    }
}
