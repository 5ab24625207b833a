/*
 * Extension functions on Device that build query and subscribe commands and pass them to the
 * senders held by NetApi. Wi-Fi devices get each query twice, once at the local LAN address and
 * once at the central server. A SingleBleDevice gets it over BLE instead. Each send uses a
 * nullable sender through ?., so a send is skipped when its sender is not set.
 */
package com.sydanor.net.utils

import com.sydanor.common.utils.BgHandler
import com.sydanor.net.api.NetApi
import com.sydanor.net.api.abs.sendMessage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.TcpNetAction
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.lan.ble.message.BleLockMessage

/**
 * Only WifiBleDevice and SingleWifiDevice are handled, through identical branches that send the
 * attr [1] payload. Any other Device type, SingleBleDevice included, sends nothing.
 */
fun Device.sendSearchDeviceStatus() {
    if (this is WifiBleDevice) {
        // 给本地局域网设备发送
        NetApi.wifiTcpSender?.sendMessage(
            getWifiToDeviceSearchDeviceInfoCmd2("{\"attr\":[1]}"),
            localhostTcpIpAddress,
            localhostTcpPort
        )
        // 给中控Server发送
        NetApi.netTcpSender?.sendMessage(
            getToServerPublish(2, "{\"attr\":[1]}"),
            serverTcpIpAddress,
            serverITcpPort
        )
    } else if (this is SingleWifiDevice) {
        // 给本地局域网设备发送
        NetApi.wifiTcpSender?.sendMessage(
            getWifiToDeviceSearchDeviceInfoCmd2("{\"attr\":[1]}"),
            localhostTcpIpAddress,
            localhostTcpPort
        )
        // 给中控Server发送
        NetApi.netTcpSender?.sendMessage(
            getToServerPublish(2, "{\"attr\":[1]}"),
            serverTcpIpAddress,
            serverITcpPort
        )
    }
}

/**
 * Sends the same LAN-plus-server pair as sendSearchDeviceStatus, but with attr [0]. It also covers
 * SingleBleDevice, whose command is packed by reqCmdToBlePkg and sent through bleSender.
 */
fun Device.sendSearchDeviceProperty() {
    when {
        this is WifiBleDevice -> {
            // 给本地局域网设备发送
            NetApi.wifiTcpSender?.sendMessage(
                getWifiToDeviceSearchDeviceInfoCmd2("{\"attr\":[0]}"),
                localhostTcpIpAddress,
                localhostTcpPort
            )
            // 给中控Server发送
            NetApi.netTcpSender?.sendMessage(
                getToServerPublish(2, "{\"attr\":[0]}"),
                serverTcpIpAddress,
                serverITcpPort
            )
        }
        this is SingleWifiDevice -> {
            // 给本地局域网设备发送
            NetApi.wifiTcpSender?.sendMessage(
                getWifiToDeviceSearchDeviceInfoCmd2("{\"attr\":[0]}"),
                localhostTcpIpAddress,
                localhostTcpPort
            )
            // 给中控Server发送
            NetApi.netTcpSender?.sendMessage(
                getToServerPublish(2, "{\"attr\":[0]}"),
                serverTcpIpAddress,
                serverITcpPort
            )
        }
        this is SingleBleDevice -> {
            // 给蓝牙局域网设备发送
            NetApi.bleSender?.sendMessage(
                BleLockMessage(
                    reqCmdToBlePkg(getBleToDeviceSearchDeviceInfoCmd2("{\"attr\":[0]}")),
                    bleDevice,
                    2
                )
            )
        }
    }
}

// 通过Get 丢给中控获取设备在线状态
fun Device.sendSearchDeviceStatusByGet() {
    // A Device that is not a TcpNetAction returns without sending anything.
    if (this !is TcpNetAction) {
        return
    }
    NetApi.netTcpSender?.sendMessage(
        getToServerGetDeviceStatus(),
        serverTcpIpAddress,
        serverITcpPort
    )
}

// 丢给中控订阅设备搜索
// isRetry 是否在2.5秒后检查订阅结果 未订阅成功则重新订阅一次
fun Device.sendSubscribeServer(isRetry: Boolean = false) {
    if (this !is TcpNetAction) {
        return
    }
    NetApi.netTcpSender?.sendMessage(
        getToServerSubscribe(),
        serverTcpIpAddress,
        serverITcpPort
    )
    // The resend is posted for 1000 * 2 + 500 = 2500 ms later. It calls sendSubscribeServer() with
    // the default isRetry = false, so each call makes at most one extra attempt.
    if (isRetry) {
        // 订阅未成功 2.5秒后重新订阅
        BgHandler.handler.postDelayed({
            // checkSubscribeServer is read when the delayed block runs, not when it is posted, so
            // a flag set during the wait stops the resend.
            if (!checkSubscribeServer) {
                sendSubscribeServer()
            }
        }, 1000 * 2 + 500)
    }
}
