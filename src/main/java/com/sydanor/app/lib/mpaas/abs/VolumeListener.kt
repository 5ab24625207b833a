package com.sydanor.app.lib.mpaas.abs

/**
 * Volume listener that ignores changes.
 */
fun VolumeListener(): (Double) -> Unit = {
}
