/*
 * Starts the app logged in as a fresh e-mail account through AppDriver.startLoggedIn, moves
 * through the bottom tabs by clicking, and checks what reached AppDriver.server: push settings,
 * message pages, video counters, linked services and the published app version. Pages opened
 * inside JumpActivity are taken with screen(), which consumes the next started activity. So each
 * tap that opens a page is followed by screen() or nextActivity() before the next page opens,
 * keeping them in order. tap() waits for the view in any window and then idles 700 ms. The server
 * outlives a test, so @After unpublishes any app version a test set.
 */
package com.sydanor.app.my

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.sydanor.app.R
import com.google.firebase.messaging.RemoteMessage
import com.sydanor.app.AppDriver
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.push.PushFirebaseMessagingService
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.ui.page.JumpActivity
import com.sydanor.app.ui.page.StartUpActivity
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.app.ui.page.main.discovery.video.VideoListActivity
import com.sydanor.app.ui.page.push.PushMessageFragment
import com.sydanor.app.ui.page.thirdverify.amazon.AmazonAuthDeepLinkActivity
import com.sydanor.app.ui.page.thirdverify.amazon.custom.AmazonBindSuccessFragment
import com.sydanor.app.ui.page.thirdverify.google.GoogleAuthDeepLinkActivity
import kotlinx.coroutines.runBlocking
import com.sydanor.common.state.manage.front.AppFrontStatusManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The My and Discovery tabs' jobs from the app's start, against the stand-in cloud server. */
@RunWith(RobolectricTestRunner::class)
class MyTabTest {

    private val server get() = AppDriver.server
    private val mail = "user${System.nanoTime()}@example.com"

    @After
    fun logOut() {
        // Activities are closed first, so none of them is still running when the stored data and
        // token are wiped.
        AppDriver.closeAll()
        Repository.clearAllMMKV()
        AppParams.token = ""
        // Removes any version published by the update test, so the next test's update check finds
        // none.
        server.publishApp(null)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Fragment> screen(): T =
        (AppDriver.nextActivity(20_000) as JumpActivity).supportFragmentManager.findFragmentByTag("jump_fragment_tag") as T

    private fun tap(id: Int) {
        // The view's id goes into the failure message, since the search covers every window.
        assertTrue("view $id shown", AppDriver.idleUntil { AppDriver.findInWindows<View>(id) != null })
        AppDriver.findInWindows<View>(id)!!.performClick()
        AppDriver.idleUntil(700) { false } // past the quick-click guards
    }

    /** The bottom bar's tab [index] (0 Index, 1 Discovery, 2 My). */
    private fun MainActivity.tab(index: Int) {
        // Relies on the layout: the content root's third child is the bottom bar, and its children
        // are the tabs in order.
        val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (root.getChildAt(2) as ViewGroup).getChildAt(index).performClick()
        AppDriver.idleUntil(500) { false }
    }

    /**
     * Searches AppDriver.windows() from the last entry backward, and returns the first shown
     * TextView whose whole text matches.
     */
    private fun shownText(text: String): TextView? = AppDriver.windows().asReversed().firstNotNullOfOrNull { findText(it, text) }

    private fun findText(v: View, text: String): TextView? = when {
        // A view that is not shown is skipped together with everything inside it.
        !v.isShown -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun messageListPagesThroughTheServersMessages() {
        // Pushes 13 messages, "Offer 0" to "Offer 12", before the app starts.
        AppDriver.startLoggedIn(mail) { repeat(13) { server.pushMessage(mail, "Offer $it", "text $it") } }.tab(2)
        tap(R.id.my_message)
        val list = screen<PushMessageFragment>()
        // The first page holds 10 messages, newest first, so it starts with "Offer 12". Loading
        // more brings the other 3, ending at "Offer 0".
        assertTrue(AppDriver.idleUntil { list.pushAdapter.data.size == 10 })
        assertEquals("Offer 12", list.pushAdapter.data[0].title)
        list.pushAdapter.loadMoreModule.loadMoreToLoading()
        assertTrue(AppDriver.idleUntil { list.pushAdapter.data.size == 13 })
        assertEquals("Offer 0", list.pushAdapter.data.last().title)
    }

    @Test
    fun pushSettingsAndAQuietPeriodAreSavedAtTheServer() {
        AppDriver.startLoggedIn(mail).tab(2)
        tap(R.id.my_message)
        screen<PushMessageFragment>()
        tap(R.id.head_right_iv)
        screen<Fragment>()
        tap(R.id.warn_status)
        // The first tap turns warnings off, which the server stores as warn_enable 0.
        assertTrue(AppDriver.idleUntil { server.pushSetting(mail).getIntValue("warn_enable") == 0 })
        tap(R.id.disturb_status)
        tap(R.id.disturb)
        // The time page opens with its wheels at 23:00 and 07:00, so saving it unchanged sends
        // those times.
        screen<Fragment>() // 23:00 ~ 07:00 as the wheels start
        tap(R.id.head_right_text)
        // The times are stored as seconds since midnight: 23 * 3600 = 82800 for the start and 7 *
        // 3600 = 25200 for the end.
        assertTrue(AppDriver.idleUntil { server.pushSetting(mail).getIntValue("duration_start_second") == 23 * 3600 })
        server.pushSetting(mail).let {
            assertEquals(1, it.getIntValue("push_duration_enable"))
            assertEquals(7 * 3600, it.getIntValue("duration_end_second"))
        }
    }

    @Test
    fun aPushPayloadPostsANotificationWhoseTapOpensTheMessageList() {
        AppDriver.startLoggedIn(mail)
        val bundle = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", "Sale")
            putString("gcm.notification.body", "Half price")
            putString("key_v1", """{"message_id":7,"type":3}""")
        }
        // The service is built through Robolectric and given the message directly, as the
        // messaging library would hand it over.
        Robolectric.setupService(PushFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Exactly one notification must be posted.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("push_message", posted.channelId)
        assertEquals("Sale", posted.extras.getString("android.title"))
        // the tap
        Robolectric.buildActivity(StartUpActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup()
        assertTrue(AppDriver.nextActivity() is MainActivity)
        // The tap leads past the main screen to the message list.
        assertTrue(screen<Fragment>() is PushMessageFragment)
    }

    @Test
    fun discoveryListsChannelsOpensAChannelsVideosAndLikesAndSharesReachTheServer() {
        val main = AppDriver.startLoggedIn(mail)
        main.tab(1)
        assertTrue(AppDriver.idleUntil { shownText("Guides") != null && shownText("Products") != null })
        (shownText("Guides")!!.parent.parent as View).performClick()
        // Video 2 is shown and Video 4 is not, so only the opened channel's videos are listed.
        assertTrue(AppDriver.idleUntil { shownText("Video 2") != null && shownText("Video 4") == null })
        var item: View = shownText("Video 2")!!
        // Climbs from the title up to the RecyclerView's item view, which takes the click.
        while (item.parent !is RecyclerView) item = item.parent as View
        item.performClick()
        val videos = AppDriver.nextActivity() as VideoListActivity
        // The video page was opened for channel 1.
        assertEquals(1L, videos.intent.getSerializableExtra("video_channel"))
        tap(R.id.video_like)
        assertTrue(AppDriver.idleUntil { server.video(2)!!.getIntValue("video_like_count") == 1 })
        tap(R.id.video_share)
        // Sharing starts the system chooser. Reading the start also takes it off the queue.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        AppFrontStatusManager.mListener.forEach { it(false) } // the chooser takes the app to the background
        // The share counter at the server rises to 1 only once the app has been sent to the
        // background.
        assertTrue(AppDriver.idleUntil { server.video(2)!!.getIntValue("video_share_count") == 1 })
        // the community page is the second page, loading its address
        main.tab(1)
        tap(R.id.faq_tab)
        assertTrue(AppDriver.idleUntil {
            // The community page is a WebView. It passes once any window holds one whose last
            // loaded address starts with the server's /community? address.
            AppDriver.windows().any { w -> findWeb(w)?.let { shadowOf(it).lastLoadedUrl?.startsWith("${server.url}/community?") } == true }
        })
    }

    /**
     * Depth-first search that returns the first WebView found under v, or null when there is none.
     */
    private fun findWeb(v: View): android.webkit.WebView? = when (v) {
        is android.webkit.WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWeb(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun theUpdateCheckShowsTheDialogWhenTheServerHasANewerVersion() {
        AppDriver.startLoggedIn(mail).tab(2)
        tap(R.id.my_about_sydanor)
        val about = screen<Fragment>()
        tap(R.id.about_update)
        // With no version published, the check shows the about_fragment_text6 toast.
        assertTrue(AppDriver.idleUntil { ShadowToast.getTextOfLatestToast() == about.getString(R.string.about_fragment_text6) })
        server.publishApp(999, "9.9.9", "new things")
        tap(R.id.about_update)
        // Once version 999 is published, a second check shows the update dialog with the published
        // notes.
        assertTrue(AppDriver.idleUntil { AppDriver.findInWindows<TextView>(R.id.update_content)?.text == "new things" })
    }

    @Test
    fun settingsReportTheServerReachableAndClearTheCache() {
        // A 4096-byte file in the cache directory, so clearing the cache has something to remove.
        val cached = File(RuntimeEnvironment.getApplication().cacheDir, "img.bin").apply { writeBytes(ByteArray(4096)) }
        AppDriver.startLoggedIn(mail).tab(2)
        tap(R.id.my_setting)
        val setting = screen<Fragment>()
        tap(R.id.setting_clear_catch)
        tap(R.id.temple_right_btn)
        assertTrue(AppDriver.idleUntil { !cached.exists() })
        // the phone is on Wi-Fi
        val cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
        // The active network is given Wi-Fi transport and internet capability before the diagnosis
        // runs.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        tap(R.id.setting_net_diagnosis)
        val monitor = screen<Fragment>()
        val text = monitor.requireView().findViewById<TextView>(R.id.tv_text)
        // The result is not checked here. The next line fails with the text as it stood when the
        // 15 seconds ran out.
        AppDriver.idleUntil(15_000) { text.text == monitor.getString(R.string.network_connection_is_normal) }
        assertEquals(monitor.getString(R.string.network_connection_is_normal), text.text)
        assertTrue(monitor.requireView().findViewById<View>(R.id.iv_complete_ping).isShown)
        // The settings page still holds its view, and it now shows the cache size as 0kb.
        assertEquals("0kb", setting.requireView().findViewById<TextView>(R.id.setting_clear_catch_tv).text)
    }

    @Test
    fun theDebugScreenPointsTheAppAtAnotherAddress() {
        AppDriver.pointAppAtServer()
        Robolectric.buildActivity(StartUpActivity::class.java).setup()
        // A fresh start first shows the terms dialog, and agreeing leads on to the login page.
        tap(R.id.user_clause_dialog_agree)
        val login = screen<Fragment>()
        // Four taps on the logo, then four on the third-party login text, before the debug entry
        // is tapped.
        repeat(4) { login.requireView().findViewById<View>(R.id.login_logo).performClick() }
        repeat(4) { login.requireView().findViewById<View>(R.id.third_login_tv).performClick() }
        tap(R.id.debug)
        val debug = screen<Fragment>()
        val other = "http://localhost:${server.url.substringAfterLast(':')}"
        debug.requireView().findViewById<TextView>(R.id.host).text = other
        tap(R.id.confirm_old)
        tap(R.id.temple_right_btn)
        // The address is stored under "__debug_url" in the storage that logging out does not
        // clear.
        assertEquals(other, Repository.backLoginNoClearDataMMKV.getString("__debug_url", null))
        assertTrue(AppDriver.nextActivity() is StartUpActivity)
        // a restarted process reads the setting anew
        AppParams::class.java.getDeclaredField("testServerFlag").apply { isAccessible = true }.set(AppParams, null)
        AppParams.isTestServer()
        assertEquals(other, HttpConfig.DOHOME_DOMAIN)
        // Clears the flag again and points the app back at the server, so later tests are not sent
        // to the debug address.
        AppParams::class.java.getDeclaredField("testServerFlag").apply { isAccessible = true }.set(AppParams, null)
        AppDriver.pointAppAtServer()
    }

    /** The voice-assistant cells of the My tab, row by row. */
    private fun speakerCells(): List<View> = AppDriver.findInWindows<TableLayout>(R.id.my_speaker_con)!!.let { table ->
        (0 until table.childCount).map { table.getChildAt(it) as TableRow }.flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) } }
    }

    /** What a tap on [cell] opens: the screen's class, or for a web page the last folder of its address. */
    private fun opened(cell: View): String {
        // Each cell must start exactly one activity.
        cell.performClick()
        val next = AppDriver.nextActivity()
        (next as? JumpActivity)?.let { return it.supportFragmentManager.findFragmentByTag("jump_fragment_tag")!!.javaClass.simpleName }
        assertTrue(AppDriver.idleUntil { findWeb(next.window.decorView)?.let { shadowOf(it).lastLoadedUrl } != null })
        // For example, an address ending in "/link_alice/index.html" gives "link_alice".
        return shadowOf(findWeb(next.window.decorView)).lastLoadedUrl.split('/').dropLast(1).last()
    }

    @Test
    fun eachVoiceAssistantCellOpensItsService() {
        AppDriver.startLoggedIn(mail).tab(2)
        // Five cells, in this order.
        assertEquals(listOf("AmazonLoginFragment", "GoogleLoginFragment", "smartthings", "link_alice", "hass"), speakerCells().map { opened(it) })
    }

    @Test
    fun alexaAndGoogleAssistantShowAsLinkedAfterLinking() {
        val main = AppDriver.startLoggedIn(mail)
        // the Google app flips to the app for an authorization code
        val app = RuntimeEnvironment.getApplication()
        val flip = Intent("app.sydanor.app.GOOGLE_ACCOUNT_LINK")
        // The Google app's action must resolve to an activity that is exported, because the Google
        // app starts it from outside the app.
        val target = app.packageManager.resolveActivity(flip, 0)!!.activityInfo
        assertTrue(target.exported)
        // Starts the linking screen as if the given package had called it for a result, clicks
        // login, and waits until the screen finishes.
        fun flipFrom(caller: String): Activity {
            val flipped = Robolectric.buildActivity(GoogleAuthDeepLinkActivity::class.java, Intent(flip).setClassName(app, target.name)).setup().get()
            shadowOf(flipped).setCallingActivity(ComponentName(caller, "$caller.Flip"))
            flipped.findViewById<View>(R.id.login_btn).performClick()
            assertTrue(AppDriver.idleUntil { flipped.isFinishing })
            return flipped
        }
        // another app that starts the same screen for a result gets no code
        val other = flipFrom("com.example.other")
        // A caller that is not the Google app gets RESULT_CANCELED and no code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).resultCode)
        assertEquals(null, shadowOf(other).resultIntent?.getStringExtra("AUTHORIZATION_CODE"))
        // The Google app's package gets RESULT_OK and a non-empty code.
        val google = flipFrom("com.google.android.googlequicksearchbox")
        assertEquals(Activity.RESULT_OK, shadowOf(google).resultCode)
        assertTrue(shadowOf(google).resultIntent.getStringExtra("AUTHORIZATION_CODE")!!.isNotEmpty())
        // Alexa's app returns to the redirect address with its code
        val alexa = Robolectric.buildActivity(
            AmazonAuthDeepLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://alexa.smarthome.example/android/alexa?code=c1&scope=s"))
        ).setup().get()
        // Waits past the quick-click guard before the login click.
        AppDriver.idleUntil(700) { false }
        alexa.findViewById<View>(R.id.login_btn).performClick()
        assertTrue(screen<Fragment>() is AmazonBindSuccessFragment)
        main.tab(2)
        // After linking, the first two cells open the success pages rather than the login pages.
        assertEquals(listOf("AmazonBindSuccessFragment", "GoogleBindSuccessFragment"), speakerCells().take(2).map { opened(it) })
    }

    @Test
    fun aChosenTimeZoneStaysAfterTheProfileReloads() {
        val repository = Repository.globalRepository
        AppDriver.startLoggedIn(mail).tab(2)
        tap(R.id.my_head_con)
        screen<Fragment>()
        tap(R.id.user_info_timezone_layout)
        val zones = screen<Fragment>().requireView()
        val list = zones.findViewById<RecyclerView>(R.id.rv_time_zone)
        val shown = zones.findViewById<TextView>(R.id.tv_time_zone)
        // Waits until the list has more than one row and the current zone is shown, so a different
        // zone can be picked.
        assertTrue(AppDriver.idleUntil { list.childCount > 1 && shown.text.isNotEmpty() })
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_item_time_zone).text != shown.text }
        val chosen = row.findViewById<TextView>(R.id.tv_item_time_zone).text.toString()
        // a tap on the row's name reaches the layout that takes it
        (row.findViewById<View>(R.id.tv_item_time_zone).parent as View).performClick()
        // Going back asks whether to save, and temple_right_btn confirms it.
        tap(R.id.head_back)
        tap(R.id.temple_right_btn)
        // The server must hold the chosen zone.
        assertTrue(AppDriver.idleUntil { runBlocking { repository.getUserInfo().await() }.timezone == chosen })
        // the reload uploads the phone's own zone, as an automatic one
        AppDriver.idleUntil(2_000) { false }
        // Still the chosen zone two seconds later, so the automatic upload did not replace it.
        assertEquals(chosen, runBlocking { repository.getUserInfo().await() }.timezone)
    }

    @Test
    fun theHelpPageIsServedAtItsAddress() {
        AppDriver.startLoggedIn(mail).tab(2)
        tap(R.id.my_help_feedback)
        val web = AppDriver.nextActivity().window.decorView
        assertTrue(AppDriver.idleUntil { findWeb(web)?.let { shadowOf(it).lastLoadedUrl } != null })
        // the address on the stand-in's plain-HTTP port
        val page = java.net.URL(server.url + java.net.URL(shadowOf(findWeb(web)).lastLoadedUrl).file).openConnection() as java.net.HttpURLConnection
        // The server answers with HTTP 200 and an HTML page.
        assertEquals(200, page.responseCode)
        assertTrue(page.contentType.startsWith("text/html"))
    }
}
