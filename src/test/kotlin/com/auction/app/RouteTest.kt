package com.auction.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.auction.app.LoginFlow.USER
import com.auction.app.LoginFlow.logIn
import com.auction.app.LoginFlow.waitText
import com.auction.app.data.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

/** Route failover between the primary and the backup base, remembered across starts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RouteTest {
    init { TestHost.startStub() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun field(name: String) = ApiClient::class.java.getDeclaredField(name).apply { isAccessible = true }
    private val savedRoute get() = App.appContext!!.getSharedPreferences("net_route", 0).getInt("base_index", -1)

    @Test
    fun failoverRememberedThenBackToPrimary() {
        StubServer.close(TestHost.primaryPort)
        rule.logIn(USER, "user123")
        rule.waitText("切换")
        assertEquals(ApiClient.backupBase(), ApiClient.currentBase())
        assertEquals(1, savedRoute)
        // next start, the process's memory gone: App.onCreate restores the backup route
        field("onBackup").setBoolean(null, false)
        (App.appContext as App).onCreate()
        assertEquals(ApiClient.backupBase(), ApiClient.currentBase())
        // after RETRY_PRIMARY_MS on the backup, the next request tries the primary; still down, the backup's time starts again
        val retried = System.currentTimeMillis() - field("RETRY_PRIMARY_MS").getLong(null) - 1
        field("backupSinceMs").setLong(null, retried)
        assertTrue(runBlocking { ApiClient.whoami() }.isSuccess)
        assertEquals(ApiClient.backupBase(), ApiClient.currentBase())
        // the primary answers again: the next try goes back to it
        StubServer.listen(TestHost.primaryPort)
        field("backupSinceMs").setLong(null, retried)
        assertTrue(runBlocking { ApiClient.whoami() }.isSuccess)
        assertEquals(ApiClient.primaryBase(), ApiClient.currentBase())
        assertEquals(0, savedRoute)
    }

    @Test
    fun unauthorizedIsNoConnectionFailure() {
        // backup down: a 401 from the primary (no session) is reported as such, not retried as a dead route
        StubServer.close(TestHost.backupPort)
        val e = runBlocking { ApiClient.whoami() }.exceptionOrNull()
        assertTrue(e.toString(), e?.message.orEmpty().contains("401"))
        assertEquals(ApiClient.primaryBase(), ApiClient.currentBase())
    }
}
