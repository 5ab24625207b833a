/*
 * Binds to the microphone service and, once connected, stores its binder in MicrophoneManage so
 * other code can reach that service.
 */
package com.sydanor.app.lib.mpaas.group

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.sydanor.app.lib.mpaas.audio.MicrophoneManage
import com.sydanor.app.lib.service.MicrophoneService

class AudioConnection : ServiceConnection {

        override fun onServiceConnected(p0: ComponentName?,binder: IBinder?) {
            // Binders of any other type are ignored, so MicrophoneManage.binder is left unchanged.
            if (binder !is MicrophoneService.MicrophoneBinder) return
            MicrophoneManage.binder = binder
        }

        /**
         * Nothing is cleared on disconnect, so MicrophoneManage.binder keeps the last binder it
         * was given.
         */
        override fun onServiceDisconnected(p0: ComponentName?) {}

}
