/*
 * Wraps another IAwait so that any failure while awaiting yields an empty JSONObject instead of
 * being thrown.
 */
package com.sydanor.app.ui.page.device.ble

import com.alibaba.fastjson.JSONObject

import rxhttp.IAwait

class OnErrorReturnAwait(val newAwait: IAwait<JSONObject>) :
    IAwait<JSONObject> {

    override suspend fun await(): JSONObject {
        return try {
            newAwait.await()
        } catch (throwable: Throwable) {
            JSONObject()
        }
    }
}
