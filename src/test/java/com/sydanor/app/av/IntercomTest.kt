/*
 * Tests an incoming intercom call end to end under Robolectric: IntercomStandIn answers through a
 * CloudTcpStandIn it is attached to, and the app logs in with that device bound and subscribed.
 * Screens are not run by Robolectric on their own: next takes each started intent, builds the
 * activity with a controller and keeps it in screens. The AV service runs in
 * PhoneHost.ServiceHost, which must exist before the answer tap so the start it causes is
 * delivered. waitFor drives every step, moving the looper, delivering service starts and
 * destroying finished screens, and logOut tears down what is left.
 */
package com.sydanor.app.av

import android.app.Activity
import android.app.Service
import android.os.Looper
import android.view.View
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppDriver
import com.sydanor.app.AppParams
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.ui.page.av.AudioActivity
import com.sydanor.app.ui.page.av.AudioVideoActivity
import com.sydanor.app.ui.page.av.AudioVideoService
import com.sydanor.app.ui.page.av.AvTipActivity
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.TcpNetAction
import com.sydanor.standin.CloudTcpStandIn
import com.sydanor.standin.IntercomStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IntercomTest {

    /**
     * Masking to 40 bits gives 10 hex digits, so each run gets a new 16-character id.
     */
    private val did = "c0ffee%010x".format(System.nanoTime() and 0xffffffffffL)
    private val intercom = IntercomStandIn(did)
    private val cloud = CloudTcpStandIn().attach(intercom)
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Activity controllers built by next, destroyed by settle once finishing or by logOut.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()
    /**
     * Stays null until a call is answered, so waitFor and next skip service work before that.
     */
    private var avService: PhoneHost.ServiceHost<AudioVideoService>? = null

    @After
    fun logOut() {
        // Runs only for screens not yet destroyed, in lifecycle order; runCatching keeps the other
        // teardown running if one throws.
        runCatching { screens.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() } }
        avService?.stop()
        AppDriver.closeAll()
        Repository.clearAllMMKV()
        AppParams.token = ""
        intercom.stop()
        cloud.stop()
    }

    /** The app started and logged in on the phone's Wi-Fi, the intercom bound to the account and subscribed at the cloud. */
    private fun startWithIntercom() {
        intercom.start()
        cloud.start()
        AppDriver.onLoopback(cloud.port)
        PhoneHost.joinWifi()
        AppDriver.startLoggedIn { toAddBindDevice(did, "key0014", "1001", "1.0.0", JSONObject()).await() }
        // The cast yields null for a device that is not a TcpNetAction, which counts as not
        // subscribed.
        val subscribed = AppDriver.idleUntil { (DeviceManage.findDeviceById(did) as? TcpNetAction)?.checkSubscribeServer == true }
        val d = DeviceManage.findDeviceById(did)
        // On failure the message shows the device, its address, the cloud port and what the cloud
        // received.
        assertTrue("$d ${d?.ip}:${d?.port} ${cloud.port} ${cloud.received} ${com.sydanor.net.api.NetApi.netTcpSender}", subscribed)
    }

    /** The device rings; the app shows the incoming call and the person answers it with video. */
    private fun ringAndAnswerWithVideo(): AudioVideoActivity {
        val session = intercom.call()
        val tip = next<AvTipActivity>()
        // The tip screen must carry the session the device's call opened.
        assertEquals(session, tip.intent.getStringExtra("sessionId"))
        // Created before the tap, so the service start the tap causes is delivered when next
        // builds the call screen.
        avService = PhoneHost.ServiceHost(AudioVideoService::class.java)
        tip.findViewById<View>(R.id.head_open_video).performClick()
        return next()
    }

    @Test
    fun anIncomingCallIsShownAndAnsweredWithVideoAndFramesArrive() {
        startWithIntercom()
        val screen = ringAndAnswerWithVideo()

        assertTrue(waitFor { screen.video_play.drawable != null })
        assertEquals(IntercomStandIn.State.IN_CALL, intercom.state)
        assertEquals(3, intercom.mode)
        // The device must see the logged-in user's token as the caller.
        assertEquals(AppParams.token, intercom.callerToken)
        assertTrue(waitFor { intercom.framesSent.get() > 0 })
        assertEquals(View.INVISIBLE, screen.uiLoad.visibility)
    }

    @Test
    fun switchingToAudioOnlyThenHangingUpEndsTheCallAndUnbindsTheService() {
        startWithIntercom()
        val video = ringAndAnswerWithVideo()
        assertTrue(waitFor { video.video_play.drawable != null })

        video.uiswitchAudio.performClick()
        val audio = next<AudioActivity>()
        // The audio screen is running once its timer text is set and the service has exactly one
        // bound connection.
        assertTrue(waitFor { audio.uiTickTime.text.isNotEmpty() && app.boundServiceConnections.size == 1 })
        assertTrue(waitFor { intercom.audioPacketsSent.get() > 0 })

        audio.findViewById<View>(R.id.head_back).performClick()
        assertTrue(waitFor { intercom.state == IntercomStandIn.State.ENDED })
        // Hanging up unbinds the service and destroys both call screens, the video one included.
        assertTrue(app.boundServiceConnections.isEmpty())
        assertTrue(audio.isDestroyed && video.isDestroyed)

        // the system restarting the service after its process was killed brings no intent: it stops, no call to serve
        val restarted = Robolectric.buildService(AudioVideoService::class.java).create()
        // A null intent with the retry flag is a restart by the system: the service reports not
        // sticky and stops itself.
        assertEquals(Service.START_NOT_STICKY, restarted.get().onStartCommand(null, Service.START_FLAG_RETRY, 1))
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf)
        restarted.destroy()
    }

    /** The host's turn: finished screens are destroyed, a stopped and unbound service too. */
    private fun settle() {
        // Only screens that have finished and are not yet destroyed are taken down.
        screens.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        avService?.settle()
    }

    /** The next screen the app starts: created, its service starts delivered before its bindings connect. */
    private inline fun <reified T : Activity> next(): T {
        assertTrue(waitFor { app.peekNextStartedActivity() != null })
        val intent = app.nextStartedActivity
        // The started intent must name the expected activity class before it is built.
        assertEquals(T::class.java.name, intent.component?.className)
        val controller = Robolectric.buildActivity(T::class.java, intent).create()
        screens.add(controller)
        avService?.deliverStarts()
        controller.start().postCreate(null).resume().visible()
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    /** Lets time pass on the main looper (timers, coroutines) and the socket threads work, until [done]. */
    private fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        // The deadline is in real time: each round gives 100 ms of looper time and sleeps 50 ms,
        // so 15 s allows about 100 rounds.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            avService?.deliverStarts()
            settle()
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }
}
