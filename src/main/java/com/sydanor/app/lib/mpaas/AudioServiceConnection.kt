/*
 * Receives the microphone service's binder once the bind succeeds and stores it in
 * MicrophoneManage.binder, where other code can reach the service.
 */
package com.sydanor.app.lib.mpaas

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.sydanor.app.lib.mpaas.audio.MicrophoneManage
import com.sydanor.app.lib.service.MicrophoneService

internal class AudioServiceConnection : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // Any other binder type is ignored, and the stored binder is left as it was.
        if(service !is MicrophoneService.MicrophoneBinder)
            return
        MicrophoneManage.binder = service
    }

    override fun onServiceDisconnected(name: ComponentName?) {
    }
}
