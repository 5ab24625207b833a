/*
 * Keeps one shared microphone service binder and forwards recording and listener calls to it, and
 * each call does nothing while binder is null. Its init block runs on first use of the object and
 * subscribes to front-status changes, which start or stop KeepAliveService depending on whether
 * audio is being collected.
 */
package com.sydanor.app.lib.mpaas.audio

import android.content.Intent
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.service.KeepAliveService
import com.sydanor.app.lib.service.MicrophoneService
import com.sydanor.common.state.manage.front.AppFrontStatusManager
import com.sydanor.common.utils.ActivityUtils

object MicrophoneManage {
    /**
     * Must be set from outside before anything here has an effect; while it is null, every
     * forwarding method and the status listener return without doing any work.
     */
    var binder: MicrophoneService.MicrophoneBinder? = null

    init {
        // A false flag while the binder is collecting audio starts KeepAliveService, and a true
        // flag stops it whatever the collection state. A null top activity makes !! throw, and the
        // catch below swallows that, so the service change is skipped.
        AppFrontStatusManager.addListener {
            if (null == binder) return@addListener
            try {
                if (binder?.isCollectAudio() == true && !it) {
                    val intent = Intent()
                    intent.setClass(ActivityUtils.getTopActivity()!!, KeepAliveService::class.java)
                    AppInit.context.startService(intent)
                } else if (it) {
                    val intent = Intent()
                    intent.setClass(ActivityUtils.getTopActivity()!!, KeepAliveService::class.java)
                    AppInit.context.stopService(intent)
                }
            } catch (v: Exception) {
                v.printStackTrace()
            }
        }
    }

    /**
     * 功能描述:开启录音
     */
    fun startRecordAudio(v: Int = 91) {
        // The default of 91 is passed unchanged to the binder.
        binder?.startRecordAudio(v)
    }

    /**
     * 功能描述:关闭录音
     */
    fun stopRecordAudio() {
        binder?.stopRecordAudio()
    }

    /**
     * 功能描述:录音监听
     */
    fun listener(listener: ((data: IntArray) -> Unit)) {
        binder?.listener(listener)
    }


    /**
     * 功能描述:声音分贝监听
     */
    fun listenerDecibels(listener: ((db: Int) -> Unit)) {
        binder?.listenerDecibels(listener)
    }

    /**
     * 功能描述:声音分贝监听
     */
    fun listenerDecibelsDevice(listener: ((db: Int) -> Unit)) {
        binder?.listenerDecibelsDevice(listener)
    }
}
