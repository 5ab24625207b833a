/*
 * Manages classic Bluetooth connections and pairing through the BTManager singleton, and pushes a
 * byte array to a connected device over SPP as a segmented file transfer. Until install has
 * initialized BTManager, most entry points report ERROR_BT_NO_INIT, and install also registers
 * eventObserver, which drives the whole transfer. startSendFile stores the file, computes the
 * segment count and writes only a mode-switch command. The device's replies reach onRead, which
 * sends the start command (size, CRC16, name) and later the data. writeFileBytes then writes one
 * segment at a time, each from the previous write's success callback. currentState,
 * sendFileCallbackTime, fileIo and currentIndex are shared by these steps.
 */
package com.sydanor.net.lan.bt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log

import cn.com.heaton.blelibrary.ble.utils.CrcUtils

import com.alibaba.fastjson.JSONObject
import com.sydanor.common.utils.Lg
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.common.utils.tryCatch
import com.sydanor.net.init.NetInitImpl
import com.sydanor.net.lan.bt.bluetooth.BTManager
import com.sydanor.net.lan.bt.bluetooth.ConnectCallback
import com.sydanor.net.lan.bt.bluetooth.Connection
import com.sydanor.net.lan.bt.bluetooth.EventObserver

import java.io.ByteArrayInputStream
import java.io.IOException

object BtHelper {
    // 0 -> 空闲, 1 -> 发送中
    private var currentState = 0
    private var fileStartCmdIsSendSuccess = false
    /**
     * Zero-based index of the next segment; it is also the write tag and the numerator of the
     * progress percentage.
     */
    private var currentIndex = 0;
    /**
     * Ceiling of fileLength / segmentLength, for example 10000 bytes gives 2 full segments plus 1
     * partial, so 3.
     */
    private var totlePkgCount = 0;
    lateinit var socket: BluetoothSocket;
    private lateinit var fileName: String
    /**
     * sendCache is sized from this value when the object is initialized, so later changes would
     * not resize the cache.
     */
    private var segmentLength = 4072
    private var fileLength: Int = 0
    /**
     * Segments are read from this stream in order; stopSendFile swaps it for an empty stream,
     * which ends a running write chain at its next step.
     */
    private lateinit var fileIo: ByteArrayInputStream
    private lateinit var fileBytes: ByteArray

    /**
     * Errors reported before setReportErrorCallback is called go to this no-op and are dropped.
     */
    private var reportErrorCodeCallback: (Int, Exception?) -> Unit = { errCode: Int, e: Exception? -> }

    private var connectStatusChangedCallback: (isConnect: Boolean, isParied: Boolean) -> Unit = { _, _ -> }

    private var sendFileStatusCallback: BtSendFileStatusCallback? = null

    /**
     * Time of the transfer start or of the last successful segment write; startSendFile reads it
     * for its 3 s busy check.
     */
    private var sendFileCallbackTime = 0L;

    /**
     * Negative codes passed to reportErrorCodeCallback or to BtSendFileStatusCallback.onError;
     * onRead forwards device error codes through the same callback unchanged.
     */
    var ERROR_DISCONNECT = -1
    var ERROR_IO_EXCEPTION = -2
    var ERROR_HAS_FILE_SENDING = -3
    var ERROR_PERMISSION_DENIAL = -4
    var ERROR_CONNECT_FAIL = -5
    var ERROR_BT_NO_INIT = -6
    var ERROR_NOTFOUND_FILE = -7

    /**
     * 单包数据缓存
     */
    private val sendCache = ByteArray(segmentLength)

    /**
     * 安装，初始化蓝牙管理器
     */
    fun install() {
        BTManager.getInstance().initialize(NetInitImpl.app)
        BTManager.isDebugMode = true
        // Resets the transfer flag, so a send left marked as running does not block the next
        // startSendFile.
        currentState = 0
        //注册事件
        BTManager.getInstance().registerObserver(eventObserver)
    }

    /**
     * The result is asynchronous: success shows up through onConnectionStateChanged, and only
     * failure is reported here; if createConnection returns null, nothing is reported.
     */
    fun connect(mac: String) {
        if (!BTManager.getInstance().isInitialized) {
            reportErrorCodeCallback(ERROR_BT_NO_INIT, null)
            return
        }
        val conn = BTManager.getInstance().createConnection(mac)
        conn?.connect(Connection.SPP_UUID, object : ConnectCallback {
            override fun onSuccess() {
                //连接成功
            }

            override fun onFail(errMsg: String, e: Throwable?) {
                Lg.d("br_连接失败:${errMsg} ${e?.message}")
                reportErrorCodeCallback(ERROR_CONNECT_FAIL, null)
            }
        })
    }

    fun disconnect(mac: String) {
        if (!BTManager.getInstance().isInitialized) {
            reportErrorCodeCallback(ERROR_BT_NO_INIT, null)
            return
        }
        BTManager.getInstance().disconnectConnection(mac)
    }

    fun setConnectStatusChangedCallback(callback: (isConnect: Boolean, isParied: Boolean) -> Unit) {
        connectStatusChangedCallback = callback
    }

    fun setReportErrorCallback(callback: (errCode: Int, e: Exception?) -> Unit) {
        reportErrorCodeCallback = callback
    }

    /**
     * Returns null rather than false when BTManager is not initialized, so callers can tell the
     * two apart.
     */
    fun isBond(mac: String): Boolean? {
        if (!BTManager.getInstance().isInitialized) {
            reportErrorCodeCallback(ERROR_BT_NO_INIT, null)
            return null
        }
        val mState = BTManager.getInstance().getBondState(mac)
        return mState == BluetoothDevice.BOND_BONDED
    }

    /**
     * Unlike the other queries, it skips the initialization check and always returns a non-null
     * Boolean.
     */
    fun isBonding(mac: String): Boolean {
        val mState = BTManager.getInstance().getBondState(mac)
        return mState == BluetoothDevice.BOND_BONDING
    }

    fun isConnect(mac: String): Boolean? {
        if (!BTManager.getInstance().isInitialized) {
            reportErrorCodeCallback(ERROR_BT_NO_INIT, null)
            return null
        }
        val conn = BTManager.getInstance().getConnection(mac)
        return conn != null && conn.isConnected;
    }

    fun isConnecting(mac: String): Boolean? {
        if (!BTManager.getInstance().isInitialized) {
            reportErrorCodeCallback(ERROR_BT_NO_INIT, null)
            return null
        }
        val conn = BTManager.getInstance().getConnection(mac)
        // 1 -> 连接中
        return conn != null && conn.state == 1;
    }

    fun createBond(mac: String) {
        if (!BTManager.getInstance().isInitialized) {
            reportErrorCodeCallback(ERROR_BT_NO_INIT, null)
            return
        }
        BTManager.getInstance().createBond(mac)
    }

    fun cancelBond(mac: String) {
        if (!BTManager.getInstance().isInitialized) {
            reportErrorCodeCallback(ERROR_BT_NO_INIT, null)
            return
        }
        BTManager.getInstance().removeBond(mac)
    }

    /**
     * Returns a JSON object with isPair and isConnect built from the same checks as isBond and
     * isConnect, or null when not initialized.
     */
    fun getBtDeviceInfo(mac: String): JSONObject? {
        if (!BTManager.getInstance().isInitialized) {
            reportErrorCodeCallback(ERROR_BT_NO_INIT, null)
            return null
        }
        val deviceInfo = JSONObject()
        val mState = BTManager.getInstance().getBondState(mac)

        deviceInfo["isPair"] = mState == BluetoothDevice.BOND_BONDED;
        val conn = BTManager.getInstance().getConnection(mac)
        deviceInfo["isConnect"] = conn != null && conn.isConnected;
        return deviceInfo
    }

    /**
     * length sets the segment count and the size field of the start command, while the CRC covers
     * the whole array and segments are read from the whole array.
     */
    fun startSendFile(
        mac: String,
        fileBytes: ByteArray,
        length: Int,
        name: String,
        sendFileCallback: BtSendFileStatusCallback? = null,
    ) {
        if (!BTManager.getInstance().isInitialized) {
            reportErrorCodeCallback(ERROR_BT_NO_INIT, null)
            return
        }
        val conn = BTManager.getInstance().getConnection(mac)
        if (conn == null || !conn.isConnected) {
            // This callback and the one below belong to the new send, because the new
            // callback is registered only after these checks.
            sendFileCallback?.onError(ERROR_DISCONNECT)
            return
        }

        // A second send is refused only while the transfer start or the last successful packet is
        // under 3 s old. Older transfers are replaced.
        if (currentState == 1) {
            // Example: a send started 2500 ms after the last progress is refused; after 3500 ms,
            // stopSendFile drops the old callback without notifying it and the new send takes
            // over.
            val t = System.currentTimeMillis() - sendFileCallbackTime
            if (t < 3000) {
                sendFileCallback?.onError(ERROR_HAS_FILE_SENDING)
                return
            }
        }
        //停止发送文件
        stopSendFile()
        //注册文件发送回调
        sendFileStatusCallback = sendFileCallback
        sendFileCallback?.onStart()
        // The state is set after onStart, so a listener that calls startSendFile again from
        // onStart is not refused as busy.
        currentState = 1
        sendFileCallbackTime = System.currentTimeMillis()
        //初始化文件发送参数
        this.fileLength = length
        this.fileBytes = fileBytes
        this.fileName = name
        this.fileIo = fileBytes.inputStream()

        currentIndex = 0
        totlePkgCount = fileLength / segmentLength + if (fileLength % segmentLength > 0) 1 else 0

        //发送模式切换命令
        conn.writeImmediately("modeSwitch", createSwitchModeCmd(0x05, 0x01), null)
    }

    /**
     * Clears the listener, so packets or responses still in flight no longer reach the caller.
     */
    fun stopSendFile() {
        currentState = 0
        tryCatch {
            fileIo = ByteArray(0).inputStream()
            sendFileStatusCallback = null;
        }
    }

    private val eventObserver = object : EventObserver {
        /**
         * 收到蓝牙设备发送的数据
         */
        override fun onRead(device: BluetoothDevice, value: ByteArray) {
            // Each received byte becomes two hex characters, and the first byte is the command id.
            val rcv = Conversion.bytes2StrHex(value)
            val cmdId = Conversion.byteStrToInt(rcv.substring(0, 2))
            Lg.d("br_打印状态:hexStr=$rcv")
            when (cmdId) {
                0x02 -> {//模式切换响应
                    // Response layout as read here: byte 1 opCode, byte 2 mode, byte 3 error code.
                    val opCode = Conversion.byteStrToInt(rcv.substring(2, 4))
                    val mode = Conversion.byteStrToInt(rcv.substring(4, 6))
                    val errCode = Conversion.byteStrToInt(rcv.substring(6, 8))
                    // A nonzero device code aborts the transfer and is passed to
                    // reportErrorCodeCallback, not to the send listener.
                    if (errCode != 0) {
                        Lg.d("br_错误码:$errCode")
                        reportErrorCodeCallback(errCode, IllegalStateException())
                        stopSendFile()
                        return
                    }
                    // Mode 0x05 acknowledges the switch sent by startSendFile and leads to the
                    // start command; mode 0x00 starts streaming the data.
                    when (mode) {
                        0x00 -> {
                            //发送文件数据
                            writeFileBytes(device.address)
                        }
                        0x05 -> {
                            //发送文件传输开始命令
                            val conn = BTManager.getInstance().getConnection(device.address)
                            conn?.writeImmediately("start", createStartTransFileCmd(0, fileLength, fileName), null)
                        }
                    }
                }
                0x00 -> {//文件发送过程中的状态回应
                    // The status is the fourth byte; only 0x02 is handled, and any other status is
                    // ignored.
                    val status_2 = Conversion.byteStrToInt(rcv.substring(6, 8))

                    when (status_2) {
                        0x02 -> {//成功传完
                            // The third flag is true here but false in writeFileBytes, which
                            // separates device-confirmed completion from "all bytes written".
                            sendFileStatusCallback?.onSendStatus(100, true, true)
                            //传输完成
                            sendFileStatusCallback?.onComplete()
                        }
                    }
                }
            }
        }

        /**
         * 数据写出回调
         */
        override fun onWrite(
            device: BluetoothDevice,
            tag: String,
            value: ByteArray,
            success: Boolean,
        ) {
            Lg.d("br_数据写成功:${tag} ${Conversion.bytes2StrHex(value)} $success")
        }

        /**
         * 蓝牙设备连接状态改变，isConnect true -> 已连接 false -> 未连接
         */
        override fun onConnectionStateChanged(device: BluetoothDevice, state: Int) {
            super.onConnectionStateChanged(device, state)

            // Either the reported state or the device's current bond or connection is enough to
            // report true.
            val isParied = state == 3 || device.bondState == BluetoothDevice.BOND_BONDED
            val isConnect = state == 4 || BTManager.getInstance()
                .getConnection(device.address)?.isConnected == true
            connectStatusChangedCallback(isConnect, isParied)
        }


        /**
         * 配对状态改变，isBond true 已配对 false -> 未配对
         */
        override fun onBondStateChanged(device: BluetoothDevice, bond: Boolean) {
            super.onBondStateChanged(device, bond)
            Log.d("", "小程序:bond state=$bond")
            // A bond event carries no connection info, so the connection flag is read from
            // BTManager's current connection.
            val isConnect = BTManager.getInstance()
                .getConnection(device.address)?.isConnected == true
            connectStatusChangedCallback(isConnect, bond)
        }
    }

    /**
     * 蓝牙管理器是否已初始化
     */
    val isInit: Boolean
        get() = BTManager.getInstance().isInitialized

    /**
     * 取消安装
     */
    fun uninstall() {
        // currentState and sendFileStatusCallback are left as they are here; install resets
        // currentState.
        fileStartCmdIsSendSuccess = false
        currentIndex = 0
        connectStatusChangedCallback = { _, _ -> }
        reportErrorCodeCallback = { _, _ -> }
        BTManager.getInstance().destroy()
        tryCatch {
            fileBytes = ByteArray(0)
            // fileIo is lateinit and is unset if no transfer ever started, so the close is wrapped
            // in tryCatch.
            fileIo.close()
        }
    }

    /**
     * The next segment is requested only from the success callback, so one segment is in flight at
     * a time. Progress with 3 segments is 0, 33 and 66 percent, and the 100 comes from the else
     * branch.
     */
    private fun writeFileBytes(mac: String) {
        try {
            if (fileIo.available() > 0) {
                val conn = BTManager.getInstance().getConnection(mac)
                conn?.writeImmediately(currentIndex.toString(), getFileBytes()) { device, tag, value, success ->
                    if (success) {
                        Lg.d("br_写数据成功:pkgIndex=$currentIndex")
                        sendFileCallbackTime = System.currentTimeMillis()
                        sendFileStatusCallback?.onSendStatus(
                            ((currentIndex / totlePkgCount.toFloat()) * 100).toInt(), false, false
                        )
                        currentIndex++
                        writeFileBytes(mac)
                    } else {
                        Lg.d("br_写数据失败:tag=$tag")
                        // A failed write ends the chain: no further segment is requested and the
                        // transfer is marked idle.
                        currentState = 0
                        sendFileStatusCallback?.onError(ERROR_IO_EXCEPTION)
                    }
                };
            } else {
                //传输完成
                currentState = 0
                // Every byte has been handed to the connection; the device's own completion
                // arrives later through onRead status 0x02.
                sendFileStatusCallback?.onSendStatus(100, true, false)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            sendFileStatusCallback?.onError(ERROR_IO_EXCEPTION)
        }
    }

    private var sn = 0

    /**
     * 创建模式切换命令
     */
    private fun createSwitchModeCmd(opCode: Int, mode: Int): ByteArray {
        // Fields in order: fixed "0001" prefix, sequence number, opCode, mode; the sequence
        // advances after each command is built.
        val cmdHexStr = "0001" +
                Conversion.intToHexStr(sn, 2) +
                Conversion.intToHexStr(opCode, 2) +
                Conversion.intToHexStr(mode, 2)
        updateSn()
        return Conversion.strHexToBytes(cmdHexStr)
    }

    /**
     * 创建文件传输开始命令
     */
    private fun createStartTransFileCmd(opCode: Int, fileSize: Int, fileName: String): ByteArray {
        // Fields in order: prefix, sequence number, opCode, file size, CRC16-CCITT-FALSE over the
        // whole fileBytes, then the encoded file name.
        val cmdHexStr = "0001" +
                Conversion.intToHexStr(sn, 2) +
                Conversion.intToHexStr(opCode, 2) +
                Conversion.intToHexStr(fileSize, 8) +
                Conversion.intToHexStr(
                    CrcUtils.CRC16.CRC16_CCITT_FALSE(
                        this.fileBytes,
                        0,
                        this.fileBytes.size
                    ), 4
                ) +
                getUnicodeHexStr(fileName)
        updateSn()
        return Conversion.strHexToBytes(cmdHexStr)
    }

    /**
     * Each UTF-16 code unit is written with width 4, so a character outside the BMP takes two
     * entries.
     */
    private fun getUnicodeHexStr(fileName: String): String {
        val sb = StringBuilder()
        for (i in 0 until fileName.length) {
            sb.append(Conversion.intToHexStrLit(fileName[i].code, 4))
        }
        return sb.toString()
    }

    private fun updateSn() {
        // Cycles from 1 to 255: 0 becomes 1, 254 becomes 255, 255 becomes 1, so it never returns
        // to 0 after the first command.
        sn = 1 + sn % 255
    }


    /**
     * A full segment returns the shared sendCache itself, which is safe to reuse only because the
     * next read waits for the write callback. A short read is copied out; for 10000 bytes the
     * reads are 4072, 4072 and then 1856.
     */
    private fun getFileBytes(): ByteArray {
        sendCache.fill(0)
        val len = fileIo.read(sendCache);
        //如果不是分包的一片，说明是最后一片
        return if (len == segmentLength) sendCache else sendCache.copyOfRange(0, len);
    }
}
