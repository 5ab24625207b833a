/*
 * Wraps an unbind request so that, when it fails, the device is still dropped from the cached
 * bound and shared lists and a fallback JSON result is returned. On failure the cached group list
 * is edited and saved. A local device record is then found or built, set to status 0 and stored.
 * If no record is found, the original error is rethrown.
 */
package com.sydanor.app.lib.repository

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.repository.cache.LocalDevicePo
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.SingleBleDevice
import rxhttp.IAwait

/**
 * 解绑请求失败时, 从本地缓存的设备列表中移除该设备并返回兜底结果;
 * 找不到可用的本地设备时抛出原来的异常;
 */
class RepositoryToUnbindDeviceAwait(
    private val newAwait: IAwait<JSONObject>,
    private val repository: Repository,
    private val deviceId: String
) : IAwait<JSONObject> {

    override suspend fun await(): JSONObject {
        try {
            return newAwait.await()
        } catch (e: Throwable) {
            var bind = false

            val userDevicePo = repository.getUserDeviceGroupListInLocal()
            userDevicePo?.let {
                // bind becomes true only when the device was found in one of the cached lists.
                it.bindDevices.remove(it.bindDevices.firstOrNull { po -> po.deviceId == deviceId }?.also { bind = true })
                it.shareDevices.remove(it.shareDevices.firstOrNull { po -> po.deviceId == deviceId }?.also { bind = true })
            }

            userDevicePo?.let { repository.setUserDeviceGroupListInLocal(it) }


            // A cached record is used as it is; otherwise a managed device is converted only if it
            // was in a list and is a SingleBleDevice.
            val localDevice = repository.getLocalDevice(deviceId) ?: DeviceManage.findDeviceById(deviceId)?.let {
                if (!bind){
                    return@let null
                }

                if (it is SingleBleDevice) {
                    return@let LocalDevicePo.createFormDevice(it)
                }
                null
            } ?: throw e

            // 标记设备状态并写入本地缓存;
            localDevice.status = 0
            repository.addLocalDevice(localDevice)

            return JSONObject().fluentPut("isErrorReturn", true).fluentPut("device_id",deviceId)
        }
    }
}
