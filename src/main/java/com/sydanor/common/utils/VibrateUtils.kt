/*
 * Starts and cancels vibration through the system Vibrator, with context defaulting to
 * CommonInitImpl.context.
 */
package com.sydanor.common.utils

import android.content.Context
import android.os.Vibrator
import com.sydanor.common.init.CommonInitImpl

object VibrateUtils {
    private var vibrator: Vibrator? = null
    fun vibrate(milliseconds: Long, context: Context = CommonInitImpl.context){
        val vb = getVibrator(context)
        vb?:return
        vb.vibrate(milliseconds)
    }
    fun vibrate(pattern:LongArray, repeat:Int,context: Context = CommonInitImpl.context){
        val vb = getVibrator(context)
        vb?:return
        // repeat is the index in pattern to loop from, or -1 to play the pattern once.
        vb.vibrate(pattern, repeat)
    }
    fun cancel(context: Context = CommonInitImpl.context){
        val vb = getVibrator(context)
        vb?:return
        vb.cancel()
    }
    private fun getVibrator(context: Context = CommonInitImpl.context): Vibrator? {
        // Fetched once from the context the first call passes; later calls reuse it and ignore
        // their own context.
        if (vibrator == null) {
            vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        return vibrator
    }

}
