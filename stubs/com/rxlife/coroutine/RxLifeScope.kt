// Stand-in for the unserved rxlife-coroutine library (com.rxlife.coroutine.RxLifeScope): a coroutine scope on
// Dispatchers.Main whose launch takes onError, onStart and onFinally, and which is closed (its coroutines
// cancelled) when the lifecycle it belongs to is destroyed or its ViewModel cleared; see androidx/lifecycle.
package com.rxlife.coroutine

import android.util.Log
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RxLifeScope : Closeable {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = launch(block, null)

    /**
     * Runs [onStart], then [block], on the main thread. A failure of the block goes to [onError] (or the log),
     * unless the scope was closed; [onFinally] runs in every case.
     */
    fun launch(
        block: suspend CoroutineScope.() -> Unit,
        onError: ((Throwable) -> Unit)? = null,
        onStart: (() -> Unit)? = null,
        onFinally: (() -> Unit)? = null
    ): Job = scope.launch {
        try {
            coroutineScope {
                onStart?.invoke()
                block()
            }
        } catch (e: Throwable) {
            if (isActive) {
                if (onError != null) onError(e) else Log.e("RxLifeScope", "launch failed", e)
            }
        } finally {
            onFinally?.invoke()
        }
    }

    override fun close() {
        scope.cancel()
    }
}
