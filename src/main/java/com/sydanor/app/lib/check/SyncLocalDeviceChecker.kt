/*
 * Pushes device bind and unbind records stored on the phone up to the cloud each time the daemon
 * check runs. isHandleChecker lets the check run only when the internet is reachable and the local
 * device store holds at least one key. onAppDeamonCheck then works on the IO dispatcher and goes
 * through each local record. Status 1 sends a bind request and status 0 sends an unbind request. A
 * record is deleted only after its request succeeds, so any record that fails stays stored and is
 * tried again on a later check.
 */
package com.sydanor.app.lib.check

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getLocalDevices
import com.sydanor.app.lib.repository.rmLocalDevice
import com.sydanor.common.deamon.IChecker
import com.sydanor.common.state.manage.net.NetStatusManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import rxhttp.awaitResult

object SyncLocalDeviceChecker : IChecker {

    val repository: Repository = Repository.globalRepository

    override fun onAppDeamonCheck() {
        GlobalScope.launch(Dispatchers.IO) {
            repository.getLocalDevices().forEach { device ->
                try {
                    // Records with any status other than 1 or 0 are skipped and stay stored.
                    when (device.status) {
                        1 -> {
                            //let's syn device bind
                            val bindResult =
                                repository.toAddBindDevice(
                                    deviceId = device.deviceId!!,
                                    deviceKey = device.deviceKey!!,
                                    produceId = device.produceId!!,
                                    version = null,
                                    additional_detail = JSONObject().fluentPut("bt_mac", device.macAddress.replace(":", ""))
                                        .fluentPut("adder", "app")
                                )
                                    .awaitResult()
                            bindResult.onSuccess {
                                repository.rmLocalDevice(device.deviceId!!)
                            }
                            // The record is kept on an error result, so a failed call is retried on
                            // a later check.
                            bindResult.exceptionOrNull()?.let {
                                it.printStackTrace()
                            }
                        }
                        0 -> {
                            // unbound while offline, sync the unbind to the cloud
                            val unbindResult = repository.toUnbindDevice(
                                deviceId = device.deviceId,
                                deviceKey = device.deviceKey
                            ).awaitResult()

                            // A failed unbind comes back as a success carrying isErrorReturn.
                            unbindResult.onSuccess {
                                // A success result still counts as a failure when it carries the
                                // isErrorReturn key, and then the record is kept.
                                if (!it.containsKey("isErrorReturn")) repository.rmLocalDevice(device.deviceId!!)
                            }
                            unbindResult.exceptionOrNull()?.let {
                                it.printStackTrace()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    override fun isHandleChecker(): Boolean {
        // A null store counts as zero keys, so the check is skipped.
        return (NetStatusManager.isEnableToInternet && (Repository.localBleDeviceMMKV?.allKeys()?.size ?: 0) > 0)
    }
}
