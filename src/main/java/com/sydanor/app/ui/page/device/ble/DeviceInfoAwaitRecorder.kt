/*
 * Wraps a device info request so that a failure never reaches the caller. The error is recorded in
 * the fragment under the scanned device's id, and an empty DeviceInfoPo is returned in place of a
 * result.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.app.lib.http.pojo.DeviceInfoPo
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import rxhttp.IAwait
import rxhttp.wrapper.exception.ParseException

/**
 * Records the request error for [parse] and falls back to an empty [DeviceInfoPo] on failure.
 */
internal class DeviceInfoAwaitRecorder(
    private val newAwait: IAwait<DeviceInfoPo>,
    private val fragment: BleConfigNet3Fragment,
    private val parse: BleScanPkgParser,
) : IAwait<DeviceInfoPo> {

    override suspend fun await(): DeviceInfoPo {
        try {
            return newAwait.await()
        } catch (e: Throwable) {
            // A ParseException records its error code and any other throwable records its message;
            // if that value is null, the class name is recorded instead.
            if (e is ParseException) fragment.recordAppRequestInfo(
                parse.deviceId, e.errorCode ?: e.javaClass.name
            ) else fragment.recordAppRequestInfo(parse.deviceId, e.message ?: e.javaClass.name)
            return DeviceInfoPo()
        }
    }
}
