/*
 * A single background looper thread on which BleHelper queues connection attempts.
 */
package com.sydanor.net.lan.ble

import android.os.Handler
import android.os.HandlerThread

/**
 * 采用新的线程处理蓝牙连接
 */
object BleThreadConnectThread : HandlerThread("BleConnectThread"){

    val handler by lazy { Handler(looper) }


}
