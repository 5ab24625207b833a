/*
 * Routes key presses of an H5 page through one shared instance: for each key but volume up and
 * down, needIntercept sends the toolbar back event or calls the registered listener, as the back
 * flag chooses, and always reports the key as intercepted. setBackPress and setIntercept change
 * that shared state for keys that arrive later.
 */
package com.sydanor.tiny.mpaas.view.nav

import android.view.KeyEvent
import com.alipay.mobile.h5container.api.H5Page
import com.alipay.mobile.nebula.provider.MPH5OnKeyDownProvider

class H5BackProvider : MPH5OnKeyDownProvider {

    private var isback = true
    private var interceptEvent: InterceptListen? = null
    /**
     * Called with no argument it selects listener mode, since the default is false.
     */
    fun setBackPress(isback: Boolean = false) {
        this.isback = isback
    }

    fun setIntercept(interceptEvent: InterceptListen) {
        this.interceptEvent = interceptEvent
    }

    override fun onKeyDown(h5Page: H5Page?, i: Int, keyEvent: KeyEvent?): Boolean {
        return false
    }

    /**
     * 音量键之外的按键都被拦截：按设置执行返回或交给监听处理
     */
    override fun needIntercept(h5Page: H5Page?, i: Int, keyEvent: KeyEvent?): Boolean {
        // A null event gives a null keyCode, which matches neither volume key, so it is handled as
        // well.
        if (keyEvent?.keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyEvent?.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (isback) {
                h5Page?.sendEvent("h5ToolbarBack", null)
            } else {
                interceptEvent?.intercept()
            }
        }
        return true
    }

    companion object {
        @Volatile
        private var mInstance: H5BackProvider? = null
        fun get(): H5BackProvider {
            if (mInstance == null) {
                synchronized(H5BackProvider::class.java) {
                    if (mInstance == null) {
                        mInstance = H5BackProvider()
                    }
                }
            }
            return mInstance!!
        }
    }
}
