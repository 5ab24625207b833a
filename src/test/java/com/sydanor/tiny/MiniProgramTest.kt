/*
 * Runs under Robolectric and checks a call's round trip from a panel page to the app's channel.
 * The test installs an MpaasChannel whose onAcceptMessageFromTiny records each action it receives
 * and echoes the call's cmd parameter back. It then opens an app id through that channel and
 * expects an H5ContainerActivity whose top page carries the same id. A SEND_CMD call from that
 * page must reach the channel once and return the echo, and an unknown action must still get an
 * answer.
 */
package com.sydanor.tiny

import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.mpaas.nebula.container.H5ContainerActivity
import com.mpaas.nebula.container.H5ContainerPage
import com.sydanor.app.AppDriver
import com.sydanor.tiny.mpaas.api.MpaasApi
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MiniProgramTest {

    @Test
    fun aPanelsCallReachesTheAppsPluginAndItsAnswerComesBack() {
        val received = mutableListOf<String>()
        val channel = object : MpaasChannel() {
            override fun onAcceptMessageFromTiny(event: H5Event, context: H5BridgeContext): JSONObject {
                received.add(event.action)
                return JSONObject().fluentPut("echo", event.param?.getString("cmd"))
            }
        }
        // as the app's Mpaas does before it opens a device's panel, an offline package TinyInitImpl loaded
        MpaasApi.changeChannel(channel)
        channel.open("2021030515410003", "deviceId=d1&token=t1", "7")
        val screen = AppDriver.nextActivity()
        assertTrue(screen is H5ContainerActivity)
        val page = H5ContainerPage.getTop()
        assertEquals("2021030515410003", page.appId)

        val answer = page.callNative(MpaasChannel.SEND_CMD, JSONObject().fluentPut("cmd", "on"))
        // Exactly one recorded entry shows the page's call was delivered to the channel once,
        // under SEND_CMD.
        assertEquals(listOf(MpaasChannel.SEND_CMD), received)
        assertEquals("on", answer?.getString("echo"))

        // An action name no handler knows must still get an answer, and that answer must carry an
        // error text.
        val refused = page.callNative("nobody", JSONObject())
        assertNotNull(refused?.getString("error"))
    }
}
