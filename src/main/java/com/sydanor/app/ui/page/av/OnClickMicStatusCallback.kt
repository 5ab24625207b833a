package com.sydanor.app.ui.page.av

class OnClickMicStatusCallback(
    private val activity: AudioVideoActivity
) : (List<String>) -> Unit {
    /**
     * Calls applyToSpeak regardless of the list's size or contents.
     */
    override fun invoke(list: List<String>) {
        activity.applyToSpeak()
    }
}
