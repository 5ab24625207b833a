/*
 * On final failure, resends the whole package sequence by requeueing itself on the BLE sender, up
 * to retryCount times.
 */
package com.sydanor.net.lan.ble.message

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.sydanor.net.api.NetApi
import com.sydanor.net.lan.ble.pojo.BlePackage

/**
 * 发送失败时进行重试
 */
class BleRetryMessage(
    blePackages: List<BlePackage>,
    device: BleDevice?,
    cmd: Int = -1,
    delayTime:Long = 0,
    private var retryCount: Int = 3,
    failCallback: () -> Unit = {  },
    successCallback: () -> Unit = {  }
) : BleLockMessage(blePackages,device,cmd,delayTime, failCallback, successCallback) {

    // With retryCount 3, the fourth failed attempt reaches failCallback.
    override fun onSendFail() {
        //还有重试次数时重新发送
        if(retryCount>0){
            retryCount--
            NetApi.getBleSender()?.sendMessage(this)
        }else{
            super@BleRetryMessage.onSendFail()
        }
    }

}
