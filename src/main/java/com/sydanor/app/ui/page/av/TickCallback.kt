/*
 * Shows elapsed seconds on the activity's timer as hours:minutes:seconds; for example, 3725
 * becomes 01:02:05.
 */
package com.sydanor.app.ui.page.av

class TickCallback(
    private val activity: AudioActivity
) : (Int) -> Unit {
    override fun invoke(time: Int) {
        activity.uiTickTime.text = String.format(
            "%02d:%02d:%02d",
            time / 60 / 60,
            time / 60 % 60,
            time % 60
        )
    }

}
