package com.auction.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.auction.app.alert.AlertService
import com.auction.app.alert.Notifier
import com.auction.app.data.ApiClient
import com.auction.app.data.UserPrefs
import com.auction.app.viewmodel.StockViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.Days
import stubs.StubServer
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TimeZone

/** Result alerts (bell, AlertService, AlertReceiver's alarm, Notifier, a notification opening its view). */
@RunWith(RobolectricTestRunner::class)
class AlertTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val ctx: App get() = ApplicationProvider.getApplicationContext()
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @After
    fun reset() = ApiClient.logout()

    @Test
    fun bellSwitchesServiceAndAlarm() {
        ActivityScenario.launch(MainActivity::class.java)
        login()
        val app = shadowOf(ctx)
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        rule.onNodeWithContentDescription("结果提醒已关闭").performClick()
        assertTrue(UserPrefs.isAlertEnabled(ctx))
        assertEquals(AlertService.ACTION_START, app.nextStartedService.action)
        val alarm = alarms.scheduledAlarms.single()   // at 09:27 the next wake-up is 14:45, 5 min before the tail window
        assertEquals(LocalDate.now().atTime(14, 45).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtMs)
        alarm.operation!!.send(); TestHost.idle(200)   // the alarm fires: the service starts
        assertEquals(AlertService.ACTION_START, app.nextStartedService.action)
        rule.onNodeWithText("去设置").performClick()   // the battery prompt, asked once a week
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app.nextStartedActivity.action)

        rule.onNodeWithContentDescription("结果提醒已开启").performClick()
        assertFalse(UserPrefs.isAlertEnabled(ctx))
        assertEquals(AlertService.ACTION_STOP, app.nextStartedService.action)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        rule.onNodeWithContentDescription("结果提醒已关闭").performClick()
        rule.waitForIdle()
        assertTrue("asked this week already", rule.onAllNodesWithText("去设置").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun resultPostedOncePerDay() {
        UserPrefs.setAlertEnabled(ctx, true)
        runBlocking { ApiClient.login("13900000000", "user123") }
        val svc = startService()
        // each key is marked just after its notification is posted: wait for both
        assertTrue(TestHost.idleUntil(20_000) {
            listOf(2001, 2002, 2004).all { nm.getNotification(it) != null } &&
                UserPrefs.notifiedKeys(ctx, today()).containsAll(listOf("score", "weipan1", "chuangye"))
        })
        val top = nm.getNotification(2001)
        assertEquals("竞价评分前 5 已出", top.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(setOf("score", "weipan1", "chuangye"), UserPrefs.notifiedKeys(ctx, today()) - "weipan2")

        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        svc.startCommand(0, 2)   // a second start checks again at once
        assertTrue(TestHost.idleUntil(20_000) { checksDone() == 2 })
        assertNull(nm.getNotification(2001))
        assertNull(nm.getNotification(2002))
        svc.destroy()
    }

    @Test
    fun notificationOpensItsView() {
        Notifier.postResult(ctx, 2002, "weipan1", "主板尾盘 · 尾盘一 已出", "s", "d", tab = "weipan")
        val tap = shadowOf(nm.getNotification(2002).contentIntent).savedIntent
        assertEquals("weipan", tap.getStringExtra("extra_view"))
        // The app was closed: it opens on the login screen, and on the view once logged in.
        val scenario = ActivityScenario.launch<MainActivity>(tap)
        login()
        assertTrue(TestHost.idleUntil { viewMode(scenario) == "weipan" })
        rule.waitUntil(10_000) { rule.onAllNodesWithText("同花顺").fetchSemanticsNodes().isNotEmpty() }   // its board, loaded logged in
        // Logged in: at once.
        Notifier.postResult(ctx, 2004, "chuangye", "创业尾盘 已出", "s", "d", tab = "chuangye")
        val tap2 = shadowOf(nm.getNotification(2004).contentIntent).savedIntent
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap2) }
        assertTrue(TestHost.idleUntil { viewMode(scenario) == "chuangye" })
    }

    @Test
    fun windowRules() {
        val svc = Robolectric.buildService(AlertService::class.java).get()
        assertEquals(listOf(false, true, true, false), listOf(559, 560, 564, 565).map { svc.nearWindow(it) })
        assertEquals(listOf(false, true, true, false), listOf(884, 885, 889, 890).map { svc.nearWindow(it) })
        assertEquals(listOf(15_000L, 15_000L, 30_000L, 15_000L), listOf(567, 569, 570, 895).map { svc.pollMs(it) })

        // Outside the windows (12:00): standing by, nothing fetched or posted.
        TimeZone.setDefault(zoneAt(12 * 60))
        UserPrefs.setAlertEnabled(ctx, true)
        val c = startService()
        assertTrue(TestHost.idleUntil { nm.getNotification(1000)?.extras?.getString(Notification.EXTRA_TEXT)?.startsWith("待机中") == true })
        TestHost.idle(2000)
        assertNull(nm.getNotification(2001))
        c.destroy()

        // Inside, with no session: no remembered password gives a warning; a remembered one logs in again.
        TimeZone.setDefault(zoneAt(9 * 60 + 27))
        val w = startService()
        assertTrue(TestHost.idleUntil(20_000) { nm.getNotification(3002) != null })
        w.destroy()
        UserPrefs.save(ctx, "13900000000", "user123", remember = true)
        val r = startService()
        assertTrue(TestHost.idleUntil(20_000) { nm.getNotification(3003) != null && ApiClient.hasSession() })
        r.destroy()
    }

    @Test
    fun startReArmsWhenOn() {
        UserPrefs.setAlertEnabled(ctx, true)
        ActivityScenario.launch(MainActivity::class.java)
        assertEquals(AlertService.ACTION_START, shadowOf(ctx).nextStartedService.action)
        assertEquals(1, shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }

    private fun startService() = Robolectric.buildService(AlertService::class.java,
        Intent(ctx, AlertService::class.java).setAction(AlertService.ACTION_START)).create().startCommand(0, 1)

    private fun checksDone() = ShadowLog.getLogsForTag("AuctionAlert").count { it.msg.startsWith("即时检查完成") }

    private fun viewMode(s: ActivityScenario<MainActivity>): String {
        var v = ""
        s.onActivity { v = ViewModelProvider(it)[StockViewModel::class.java].uiState.value.viewMode }
        return v
    }

    private fun login() {
        rule.onNodeWithText("手机号").performTextInput("13900000000")
        rule.onNodeWithText("密码").performTextInput("user123")
        rule.onNodeWithText("登录").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("结果提醒", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    companion object {
        init {   // once per class: a restart right after stop() can find the port still bound
            TimeZone.setDefault(zoneAt(9 * 60 + 27))   // local time 09:27 on a trading day: inside the score window
            TestHost.startStub()
        }

        private fun today() = LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE)

        /**
         * A fixed GMT offset that makes local time [hm] (minutes) now, on a trading day of the stand-in. At a
         * weekend no offset reaches one (the service reads the real clock): a copy of the stand-in's data then
         * lists that day in its calendar's open_days.
         */
        fun zoneAt(hm: Int): TimeZone {
            val utc = LocalDateTime.now(ZoneOffset.UTC)
            fun day(off: Int) = utc.plusMinutes(off.toLong()).format(DateTimeFormatter.BASIC_ISO_DATE)
            val offsets = listOf(0, -1440, 1440).map { hm - (utc.hour * 60 + utc.minute) + it }.filter { it in -18 * 60..18 * 60 }
            val off = offsets.firstOrNull { Days.isTradingDay(day(it)) } ?: offsets.first().also { openDay(day(it)) }
            return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", if (off < 0) "-" else "+", Math.abs(off) / 60, Math.abs(off) % 60))
        }

        private fun openDay(d: String) {
            val copy = Files.createTempDirectory("stubs").toFile()
            StubServer.dir.copyRecursively(copy)
            val cal = File(copy, "calendar.json")
            cal.writeText(JSONObject(cal.readText()).put("open_days", JSONArray().put(d)).toString())
            System.setProperty("stubs.dir", copy.path)
            StubServer.dir = copy
        }
    }
}
