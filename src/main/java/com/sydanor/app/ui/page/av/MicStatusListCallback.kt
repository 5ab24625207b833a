package com.sydanor.app.ui.page.av

class MicStatusListCallback (
    private val activity: AudioActivity
) : (List<String>) -> Unit {

    override fun invoke(currentMicDevice: List<String>) {
        // The list contents are ignored, so any update triggers applyToSpeak.
        activity.applyToSpeak()
    }

}
