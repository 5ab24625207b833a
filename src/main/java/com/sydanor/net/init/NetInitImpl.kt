/*
 * Application init hook whose real work waits for clause agreement. Once the clause is agreed, it
 * registers network observers and the UDP broadcast checker, configures the BLE library, and wires
 * bluetooth on/off events after initialization succeeds. Create and destroy only defer to the base
 * class.
 */
package com.sydanor.net.init

import android.app.Application
import cn.com.heaton.blelibrary.ble.Ble
import cn.com.heaton.blelibrary.ble.BleLog
import com.sydanor.common.deamon.AppDeamon
import com.sydanor.common.init.BaseInit
import com.sydanor.common.utils.Lg
import com.sydanor.net.lan.ble.BleConstant
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.status.BleCallbackListenerManage
import com.sydanor.net.utils.checker.UdpBoardcastChecker

object NetInitImpl : BaseInit() {
    override fun onCreate(app: Application) {
        super.onCreate(app)
    }


    /**
     * 同意协议
     */
    override fun userAlreadyAgreeClause(app: Application) {
        super.userAlreadyAgreeClause(app)
        NetObverseRegister.register()
        AppDeamon.registerChecker(UdpBoardcastChecker)
        // Logging and exception throwing both follow the debug flag, so non-debug builds neither
        // print BLE logs nor throw BLE exceptions.
        Ble.options()
            .setLogBleEnable(Lg.isDebug)//设置是否输出打印蓝牙日志
            .setThrowBleException(Lg.isDebug)//设置是否抛出蓝牙异常
            .setAutoConnect(false) //设置是否自动连接
            .setIgnoreRepeat(false) //设置是否过滤扫描到的设备(已扫描到的不会再次扫描)
            .setServiceBindFailedRetryCount(3)//设置服务绑定失败重试次数
            .setConnectFailedRetryCount(7)//设置连接失败重试次数
            .setConnectTimeout(BleConstant.DEVICE_RECONNECT_TIMEOUT)//设置连接超时时长
            .setMaxConnectNum(7)//设置最大连接数
            .setScanPeriod(BleConstant.SCAN_TIMEOUT) //设置扫描时长
            .setUuidService(BleConstant.UUID_SERVICE) //设置主服务的uuid
            .setUuidWriteCha(BleConstant.UUID_WRITE) //设置可写特征的uuid
            .setUuidNotifyCha(BleConstant.UUID_NOTIRY) //设置可通知特征的uuid
            .setBleWrapperCallback(BleCallbackListenerManage)
            .create(app, object : Ble.InitCallback {
                override fun success() {
                    BleLog.e("MainApplication", "初始化成功")
                    // The status callback is installed only here, so after a failed init,
                    // bluetooth on/off changes are not forwarded to the listener manager.
                    BleHelper.ble.setBleStatusCallback { enable ->
                        if (enable) {
                            BleCallbackListenerManage.bluetoothOn()
                        } else {
                            BleCallbackListenerManage.bluetoothOff()
                        }
                    }
                }

                override fun failed(failedcode: Int) {
                    // Failure is only logged with its code, and nothing is retried here.
                    BleLog.e("MainApplication", "初始化失败：$failedcode")
                }
            })

    }

    override fun onDestory(app: Application) {
        super.onDestory(app)
    }
}
