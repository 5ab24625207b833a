/*
 * Represents one outgoing TCP message to an address and port, with subclasses deciding whether a
 * reply is awaited and how to handle a reply, no reply, send success and send failure. The init
 * block appends the tail separator to data when it is missing. Failures are counted through
 * notifySendFail so the count can be compared with maxReSendCount().
 */
package com.sydanor.net.lan.tcp.message.abs

import com.sydanor.common.Config
import com.sydanor.net.device.abs.Device

/**
 * 通过TCP发出的信息,需要实现的子类对发送结果进行处理
 * sn 为信息的标识,可以根据此判断是哪个信息
 *
 */
abstract class BaseTcpMessage(
    var ipAddress: String,
    var port: Int,
    var data: String
) {

    var sn: String? = null
    var tcpReadTimeOut = 1000
    /**
     * Incremented on every notifySendFail call and never reset in this class.
     */
    private var currentReSendCount = 0
    private var isSendFail: Boolean = false

    //是否需要处理返回信息,如果为false,则需要在信号管理里剔除
    open fun isNeedHandle() = true

    //判断是否要等待返回结果,根据tcpReadTimeOut可以设置读取的时间
    abstract fun expectAccept(): Boolean

    //结果怎么处理
    abstract fun onAcceptData(acceptData: Any)

    //没有收到返回时,怎么处理
    abstract fun onNoneAcceptData()

    //发送成功,怎么处理
    abstract fun onSendSuccess()

    //发送失败,怎么处理
    abstract fun onSendFail(e: Exception)

    //发送失败时最大的重发次数
    abstract fun maxReSendCount(): Int

    //最后一次执行时间,用来判断何时移除信号
    var lastHandleTime: Long = 0

    //发送到socket的时间
    var sendToWriteTime: Long = 0

    //从socket读到的时间
    var sendToReadTime: Long = 0

    var device: Device? = null

    internal open fun onClear() {}

    /**
     * Once set, the failure flag stays true, since nothing here clears it.
     */
    internal fun notifySendFail() {
        isSendFail = true
        currentReSendCount++
    }

    fun isSendFail() = isSendFail

    fun getCurrentReSendCount() = currentReSendCount

    /**
     * contains checks the whole string, so a separator anywhere in data skips the append.
     * Otherwise "x" becomes "x" followed by the separator.
     */
    init {
        //未进行端尾拼接的进行端尾拼接
        if (!data.contains(Config.MESSAGE_TAIL_SEPARATE))
            data += Config.MESSAGE_TAIL_SEPARATE
    }

}
