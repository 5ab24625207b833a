/*
 * Runs on each timer tick: it shows the elapsed call time and flags stalled video.
 */
package com.sydanor.app.ui.page.av

import android.view.View

class ConnectTickCallback(
    private val activity: AudioVideoActivity
) : (Int) -> Unit {
    override fun invoke(seconds: Int) {
        // Elapsed seconds shown as hours, minutes and seconds, e.g. 3725 gives 01:02:05.
        activity.uiTickTime.text = String.format(
            "%02d:%02d:%02d",
            seconds / 60 / 60,
            seconds / 60 % 60,
            seconds % 60
        )
        // The loader appears after 2 s without video; the network tip needs a 4 s gap plus over
        // 10000 seconds.
        if (System.currentTimeMillis() - activity.lastVideoCallbackTime > 2000) {
            activity.uiLoad.visibility = View.VISIBLE
        }
        if (
            seconds > 10000 && System.currentTimeMillis() - activity.lastVideoCallbackTime > 4000
        ) {
            activity.uiNetTip.visibility = View.VISIBLE
        }
    }
}
