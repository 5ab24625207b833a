package com.sydanor.app.lib.mpaas.abs

import com.sydanor.tiny.mpaas.channel.TinyOpenState

/**
 * Default open state callback that ignores the result.
 */
fun OpenStateCallback():(Int,TinyOpenState)->Unit = { code, state ->
}
