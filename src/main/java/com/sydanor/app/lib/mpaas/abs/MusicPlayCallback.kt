/*
 * Sends the playing track's id and position to the tiny app as action 98; the integer argument is
 * unused.
 */
package com.sydanor.app.lib.mpaas.abs

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.mpaas.audio.MpaasPlayer
import com.sydanor.common.utils.toJson

/**
 * Sends the currently playing music and its position to the tiny app.
 */
fun MusicPlayCallback(impl: Mpaas.MpaasChannelBaseImpl, mpaas: Mpaas): (Int) -> Unit = {
    JSONObject().apply {
        put("data", JSONObject().apply {
            // With nothing playing, data stays an empty object, but the message is still sent.
            MpaasPlayer.getPlayMusic()?.let {
                put("m_id", it.id)
                put("seek", MpaasPlayer.currentPostion())
            }
        })

        impl.sendMessageToTiny(mpaas.device.getToTinyParams(-1, this.toJson(), action = 98))
    }

}
