/*
 * Switches audio between speakerphone communication mode and normal mode, and toggles microphone
 * mute, through one AudioManager taken from the application context.
 */
package com.sydanor.app.lib.utils

import android.content.Context
import android.media.AudioManager

import com.sydanor.app.init.AppInit

object AudioManageUtils {
    private val audioManager = AppInit.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun setSpeakerPhoneOn(on: Boolean) {
        if (on) {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            // Writes back the voice-call volume it just read, so the level stays the same; flag 0
            // means no volume panel is shown.
            audioManager.setStreamVolume(
                AudioManager.STREAM_VOICE_CALL,
                audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
                0
            )
            audioManager.isSpeakerphoneOn = true
        } else {
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.setStreamVolume(
                AudioManager.STREAM_VOICE_CALL,
                audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
                0
            )
            audioManager.isSpeakerphoneOn = false
        }
    }
    fun setVoiceOn(on: Boolean) {
        audioManager.isMicrophoneMute = on
    }
    fun resetAudioState() {
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
            0
        )
        // Unlike setSpeakerPhoneOn(false), the reset leaves the speakerphone on and re-applies the
        // music stream volume, then passes false to setVoiceOn so the microphone ends unmuted.
        audioManager.isSpeakerphoneOn = true
        setVoiceOn(false)
    }

}
