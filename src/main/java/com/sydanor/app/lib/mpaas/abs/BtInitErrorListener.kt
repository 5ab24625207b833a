package com.sydanor.app.lib.mpaas.abs

/**
 * Forwards a bluetooth init error code to the tiny app.
 */
fun BtInitErrorListener(impl: Mpaas.MpaasChannelBaseImpl): (Int, Exception?) -> Unit =
    { errorCode, e ->
        impl.run {
            // Type 109 is also used for file transfer errors; only the code is sent, not the
            // exception.
            sendMessageToTiny("{\"type\":109,\"msg\":{\"data\":{\"errorCode\":$errorCode}}}")
        }
    }
