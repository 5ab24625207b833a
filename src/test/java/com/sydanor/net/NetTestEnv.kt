package com.sydanor.net

import android.os.Looper
import com.sydanor.common.Config
import com.sydanor.common.init.CommonInitImpl
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.state.manage.net.NetType
import com.sydanor.net.init.NetInitImpl
import com.sydanor.net.lan.udp.UdpConstant
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts common and net the way the application does (create, then the clause agreed) on Wi-Fi, with the fixed
 * addresses the code names (UDP broadcast, cloud TCP server) pointed at loopback by their settings.
 */
object NetTestEnv {

    fun start(cloudPort: Int = Config.SYDANOR_TCP_PORT) {
        UdpConstant.UDP_BOARDCAST_ADDRESS = "127.0.0.1"
        Config.SYDANOR_TCP_ADDRESS = "127.0.0.1"
        Config.SYDANOR_TCP_PORT = cloudPort
        val app = RuntimeEnvironment.getApplication()
        CommonInitImpl.onCreate(app)
        NetInitImpl.onCreate(app)
        CommonInitImpl.userAlreadyAgreeClause(app)
        NetInitImpl.userAlreadyAgreeClause(app)
        NetStatusManager.callbackImpl.setCurrentNetType(NetType.WIFI)
    }

    /** Runs the main looper while waiting, since the device classes post their state changes there. */
    fun waitUntil(timeoutMs: Long = 15000, step: () -> Unit = {}, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            step()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not met in $timeoutMs ms", condition())
    }
}
