/*
 * Callers cannot tell a failed request from a genuinely empty response, because both await as an
 * empty JSONObject.
 */
package com.sydanor.app.ui.page.device.ble

import com.alibaba.fastjson.JSONObject
import rxhttp.IAwait

/**
 * 外面封装一层，遇到错误后，内部消化，返回空的 JSONObject
 */
internal class ToAddSingleBleDeviceOnErrorReturn(
    private val newAwait: IAwait<JSONObject>
) : IAwait<JSONObject> {
    override suspend fun await(): JSONObject {
        return try {
            newAwait.await()
        } catch (e: Throwable) {
            JSONObject()
        }
    }
}
