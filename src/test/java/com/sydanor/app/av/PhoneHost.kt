package com.sydanor.app.av

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWifiInfo

/** The phone's parts the av jobs need that Robolectric does not play by itself. */
object PhoneHost {

    /** The phone is on a Wi-Fi network (LAN devices and the cloud link are reached through it). */
    fun joinWifi() {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("\"home\"")
        shadowOf(info).setMacAddress("02:1a:11:00:00:01")
        shadowOf(wifi).setConnectionInfo(info)
    }

    /**
     * Android's part for one of the app's own services, which Robolectric only records: the service made as the
     * app starts it (here, ahead of the start), bound to whoever binds it, each start command delivered, and
     * destroyed once it stopped itself and nobody is bound to it.
     */
    class ServiceHost<T : Service>(private val type: Class<T>) {
        private val app = shadowOf(RuntimeEnvironment.getApplication())
        private var controller: ServiceController<T>? = Robolectric.buildService(type).create()
        val service: T? get() = controller?.get()

        init {
            val context = RuntimeEnvironment.getApplication()
            app.setComponentNameAndServiceForBindServiceForIntent(
                Intent(context, type), ComponentName(context, type), controller!!.get().onBind(Intent(context, type))
            )
        }

        fun deliverStarts() {
            val c = controller ?: return
            while (app.peekNextStartedService() != null) {
                val intent = app.nextStartedService
                if (intent.component?.className == type.name) c.withIntent(intent).startCommand(0, 1)
            }
        }

        fun settle() {
            val c = controller ?: return
            if (shadowOf(c.get()).isStoppedBySelf && app.boundServiceConnections.isEmpty()) {
                c.destroy()
                controller = null
            }
        }

        fun stop() {
            runCatching { controller?.destroy() }
            controller = null
        }
    }
}
