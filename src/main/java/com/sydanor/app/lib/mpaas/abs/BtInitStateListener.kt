package com.sydanor.app.lib.mpaas.abs

/**
 * Forwards the bluetooth connect and pair state to the tiny app.
 */
fun BtInitStateListener(impl: Mpaas.MpaasChannelBaseImpl): (Boolean, Boolean) -> Unit =
    { isConnect, isPair ->
        impl.run {
            // Type 103 carries both flags together, pairing state listed before connection state.
            sendMessageToTiny("{\"type\":103,\"msg\":{\"data\":{\"isPair\":$isPair,\"isConnect\":$isConnect}}}")
        }
    }
