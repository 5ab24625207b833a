package com.sydanor.app.lib.mpaas

/**
 * Takes no arguments and does nothing when invoked here.
 */
private object SendDataToNetDoneReceiver : (() -> Unit) {
    override fun invoke() {
    }
}
