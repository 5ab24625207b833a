package com.sydanor.app.av

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.mpaas.nebula.container.H5ContainerActivity
import com.mpaas.nebula.container.H5ContainerPage
import com.sydanor.app.AppDriver
import com.sydanor.app.AppParams
import com.sydanor.app.lib.mpaas.audio.MicrophoneManage
import com.sydanor.app.lib.mpaas.audio.MpaasPlayer
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.service.MicrophoneService
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.standin.CloudTcpStandIn
import com.sydanor.standin.WifiDeviceStandIn
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class PanelAudioTest {

    private val did = "c0ffee%010x".format(System.nanoTime() and 0xffffffffffL)
    private val device = WifiDeviceStandIn(did)
    private val cloud = CloudTcpStandIn().attach(device)
    private var microphone: PhoneHost.ServiceHost<MicrophoneService>? = null

    @After
    fun logOut() {
        MicrophoneManage.stopRecordAudio()
        AppDriver.closeAll()
        microphone?.stop()
        ShadowAudioRecord.clearSource()
        MpaasPlayer.destroy()
        Repository.clearAllMMKV()
        AppParams.token = ""
        device.stop()
        cloud.stop()
    }

    /** The app started with a bound Wi-Fi light whose panel is a mini program, and that panel opened by a tap. */
    private fun openPanel(): H5ContainerPage {
        device.start()
        cloud.start()
        AppDriver.onLoopback(cloud.port)
        PhoneHost.joinWifi()
        // Android's part: the microphone service the panel binds
        microphone = PhoneHost.ServiceHost(MicrophoneService::class.java)
        val main = AppDriver.startLoggedIn {
            toAddBindDevice(did, "key0015", "1001", "1.0.0", JSONObject()).await()
            // the panel the account chose for it, as a theme switch saves it: a package the container holds
            toFixDeviceMpaas(did, null, "2021030515410003").await()
        }
        var card: View? = null
        val shown = AppDriver.idleUntil {
            card = main.window.decorView.findViewWithTag<View>(did)?.findViewById(R.id.card_con)
            // reached over the LAN or the cloud, so the panel no longer needs Bluetooth for it
            card != null && DeviceManage.findDeviceById(did)?.mpassUrl == "2021030515410003" &&
                (DeviceManage.findDeviceById(did) as? WifiBleDevice)?.isNeedUseBleOption() == false
        }
        assertTrue("${DeviceManage.findDeviceById(did)?.mpassUrl} ${main.isDestroyed} ${AppDriver.visibleTexts(main.window.decorView)}", shown)
        card!!.performClick()
        assertTrue(AppDriver.nextActivity() is H5ContainerActivity)
        return H5ContainerPage.getTop()
    }

    private fun H5ContainerPage.call(type: Int, msg: JSONObject? = null) =
        callNative(MpaasChannel.SEND_CMD, JSONObject().fluentPut("type", type).fluentPut("msg", msg))

    private fun H5ContainerPage.sent(action: String) = messagesToWeb.filter { it.getString("action") == action }
        .map { it.getJSONObject("data") }

    /** The levels a "95" message carries (its list is shared with the collecting thread: copied with care). */
    private fun levels(message: JSONObject): List<Int> = runCatching {
        (message.getJSONObject("msg").getJSONObject("data")["95"] as List<*>).toList().map { it as Int }
    }.getOrDefault(emptyList())

    private fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /** The phone's microphone hears a 440 Hz tone of [amplitude] (Robolectric's audio shadow). */
    private fun hearTone(amplitude: Int) {
        var phase = 0.0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in offsetInShorts until offsetInShorts + sizeInShorts) {
                    audioData[i] = (sin(phase) * amplitude).toInt().toShort()
                    phase += 2 * PI * 440 / 44100
                }
                Thread.sleep(20)
                return sizeInShorts
            }
        })
    }

    @Test
    fun microphoneCollectionStartedByThePanelReportsDecibelsThroughTheBridge() {
        hearTone(8000)
        val panel = openPanel()

        panel.call(95)
        panel.call(93)
        // a 8000-amplitude tone is about 75 dB, which the panel's level scale shows as 122
        assertTrue(waitFor {
            panel.sent("getDeviceMusicData").any { m -> levels(m).any { it == 122 } }
        })
        // the spectrum goes to the light itself, over the LAN or the cloud
        assertTrue(waitFor { device.received.any { it.getJSONObject("msg")?.getJSONObject("data")?.containsKey("21") == true } })

        panel.call(94)
        assertTrue(panel.sent("getDeviceData").any { (it.getJSONObject("msg")?.get("data") as? Map<*, *>)?.get("94") == 1 })
    }

    /** Decibel collection sets the light's property 5 to (level - 30) x 3.6 within 0..360: a quiet room, under 30 dB, gives 0. */
    @Test
    fun decibelCollectionInAQuietRoomSendsTheLightLevelZero() {
        // the phone's microphone hears a faint 440 Hz tone, about 16 dB
        hearTone(10)
        val panel = openPanel()

        panel.call(91)
        // the level goes to the light itself as property 5, over the LAN or the cloud
        val levels = { device.received.mapNotNull { it.getJSONObject("msg")?.getJSONObject("data")?.getInteger("5") } }
        assertTrue(waitFor { levels().isNotEmpty() })
        assertEquals(listOf(0), levels().distinct())
    }

    @Test
    fun theMusicActionPlaysASongOfThePhoneAndStopsIt() {
        // a song in the phone's media store, which Robolectric's media player can play
        val song = File.createTempFile("song", ".mp3").apply { writeBytes(ByteArray(1024)); deleteOnExit() }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.path), ShadowMediaPlayer.MediaInfo(180_000, 0))
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, MediaStoreStandIn(song))
        val panel = openPanel()

        panel.call(96)
        val list = panel.sent("getDeviceData").firstOrNull { it.getIntValue("type") == 96 }
            ?.getJSONObject("msg")?.getJSONArray("data")
        assertNotNull(list)
        assertEquals("Song", list!!.getJSONObject(0).getString("name"))
        val id = list.getJSONObject(0).getString("id")

        panel.call(97, JSONObject().fluentPut("cmd", "0").fluentPut("play", "1").fluentPut("change", id).fluentPut("seek", 0))
        assertTrue(waitFor { MpaasPlayer.player?.mediaPlay?.isPlaying == true })
        assertEquals(id, MpaasPlayer.getPlayMusic()?.id)

        panel.call(97, JSONObject().fluentPut("cmd", "0").fluentPut("play", "0"))
        assertFalse(MpaasPlayer.player!!.mediaPlay.isPlaying)
    }

    /** The phone's media store (a host part): the one song it holds. */
    class MediaStoreStandIn(private val song: File) : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION)).apply {
                addRow(arrayOf<Any>(7, song.path, "Song", "Artist", song.length(), 180_000))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
