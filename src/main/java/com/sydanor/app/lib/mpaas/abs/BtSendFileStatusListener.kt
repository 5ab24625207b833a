/*
 * Relays file transfer callbacks to the tiny app as JSON text: progress and completion go out as
 * type 106 messages, errors go out as type 109, and start sends nothing.
 */
package com.sydanor.app.lib.mpaas.abs

import com.sydanor.net.lan.bt.BtSendFileStatusCallback

/**
 * Reports bluetooth file transfer progress and errors to the tiny app.
 */
class BtSendFileStatusListener(private val impl: Mpaas.MpaasChannelBaseImpl) :
    BtSendFileStatusCallback {
    override fun onStart() {
    }

    override fun onSendStatus(progress: Int, isSendSuccess: Boolean, isCrcVerifySuccess: Boolean) {
        impl.run {
            sendMessageToTiny("{\"type\":106,\"msg\":{\"data\":{\"progress\":$progress,\"isSendSuccess\":$isSendSuccess,\"isCrcVerifySuccess\":$isCrcVerifySuccess}}}")
        }
    }

    override fun onComplete() {
        impl.run {
            // Completion reuses the type 106 shape, fixed at progress 100 with both flags true.
            sendMessageToTiny("{\"type\":106,\"msg\":{\"data\":{\"progress\":100,\"isSendSuccess\":true,\"isCrcVerifySuccess\":true}}}")
        }
    }

    override fun onError(errorCode: Int) {
        impl.run {
            sendMessageToTiny("{\"type\":109,\"msg\":{\"data\":{\"errorCode\":$errorCode}}}")
        }
    }
}
