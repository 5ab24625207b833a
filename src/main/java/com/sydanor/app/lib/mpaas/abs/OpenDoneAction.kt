package com.sydanor.app.lib.mpaas.abs

/**
 * Default no-op action for opening a tiny app.
 */
fun OpenDoneAction(): () -> Unit = {

}
