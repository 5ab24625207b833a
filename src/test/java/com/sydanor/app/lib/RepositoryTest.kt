/*
 * Checks Repository's calls against the server for a fresh e-mail account that each test creates
 * in @Before. login() stores the returned token in AppParams.token, and @After wipes the stored
 * login and that token. The last test also checks that a refused token makes the app clear the
 * token and open the login page.
 */
package com.sydanor.app.lib

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppDriver
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.parse.HttpParseException
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getToken
import com.sydanor.app.lib.repository.loginInfo
import com.sydanor.app.ui.page.JumpActivity
import com.sydanor.app.ui.page.verify.LoginFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The HTTP layer as the screens call it: Repository over HttpModel, against the stand-in cloud server. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    /**
     * A getter, so every use reads Repository.globalRepository as it is at that moment.
     */
    private val repository get() = Repository.globalRepository
    private val mail = "user${System.nanoTime()}@example.com"

    @Before
    fun account() {
        // The account's password here must match the one login() sends.
        AppDriver.pointAppAtServer().addAccount(mail, null, "86", "secret123")
    }

    @After
    fun logOut() {
        Repository.clearAllMMKV()
        AppParams.token = ""
    }

    private fun login() = runBlocking {
        // Copies the token into AppParams.token, which the calls that follow send with them.
        repository.toLoginByEmail(mail, "secret123", "1.0.0", "1.0.0", "86").await().also { AppParams.token = it.token }
    }

    @Test
    fun loginKeepsTheTokenAndTheListsComeBackTyped() {
        val po = login()
        assertEquals(po.token, repository.getToken())
        assertEquals(po.uid, repository.loginInfo?.uid)

        runBlocking {
            repository.toAddBindDevice("b0a1", "key1", "1002", "1.1.0", JSONObject()).await()
            repository.toAddRoom("Kitchen").await()
            // single() also requires that the new account has exactly one bound device.
            val device = repository.getUserDeviceList().await().bindDevices.single()
            assertEquals("b0a1", device.deviceId)
            assertEquals("02", device.network)
            assertTrue(repository.getRoomList().await().any { it.name == "Kitchen" })
        }
    }

    @Test
    fun aWrongPasswordSurfacesTheServersDescription() {
        val error = runCatching {
            runBlocking { repository.toLoginByEmail(mail, "wrong-pass", "1.0.0", "1.0.0", "86").await() }
        }.exceptionOrNull()
        assertTrue(error is HttpParseException)
        // The exception's message is the description text the server sent.
        assertEquals("account or password is wrong", error!!.message)
    }

    @Test
    fun aRefusedTokenBlanksTheStoredTokenAndOpensLogin() {
        login()
        // The bad token goes both into the stored login and into AppParams.token, so no copy of
        // the real token is left.
        repository.loginInfo = repository.loginInfo!!.apply { token = "not-a-token" }
        AppParams.token = "not-a-token"
        val error = runCatching { runBlocking { repository.getUserInfo().await() } }.exceptionOrNull()
        assertEquals("9", (error as HttpParseException).errorCode)

        // the code's re-login path (on the main thread) blanks the stored token and opens login
        assertTrue(AppDriver.idleUntil { repository.getToken() == "" })
        val jump = AppDriver.nextActivity() as JumpActivity
        assertTrue(jump.supportFragmentManager.fragments.any { it is LoginFragment })
    }
}
