package com.sydanor.net.lan.bt

/**
 * 文件发送回调
 */
interface BtSendFileStatusCallback {
    // 当前状态
    fun onSendStatus(progress: Int, isSendSuccess: Boolean, isCrcVerifySuccess: Boolean)

    // 发送完成
    fun onComplete()

    // 发送开始
    fun onStart()

    // 报错
    fun onError(errorCode: Int)

}
