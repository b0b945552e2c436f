package com.auction.app

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.auction.app.data.ApiClient
import com.auction.app.ui.components.DayType
import com.auction.app.ui.components.dayType
import com.auction.app.viewmodel.StockViewModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.Days
import stubs.StubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.SimpleTimeZone
import java.util.TimeZone

/** The stock list (load, calendar, sort, realtime refresh, log panel, help and backtest). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StockListTest {
    init {
        // the stand-in reads a copy of the data files, so a test can change the day's numbers
        System.setProperty("stubs.dir", data.path)
        TestHost.startStub()
        at(11, 0)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[StockViewModel::class.java]
    private val log get() = vm.uiState.value.logMessages

    companion object {
        private val data: File = Files.createTempDirectory("stubs").toFile()
            .also { File(System.getProperty("stubs.dir") ?: "stubs/data").copyRecursively(it) }
        private val FMT = DateTimeFormatter.BASIC_ISO_DATE

        /** The nearest weekday on which the app's calendar and the stand-in's both trade, from today (UTC). */
        val day: String = generateSequence(LocalDate.now(ZoneOffset.UTC)) { it.plusDays(1) }.map { it.format(FMT) }
            .first { dayType(it) == DayType.WEEKDAY && isStubTradingDay(it) && !File(data, "days/$it.json").exists() }

        private fun isStubTradingDay(d: String) =
            !JSONObject(File(data, "calendar.json").readText()).getJSONArray("holidays").toString().contains(d)

        /** Sets the default time zone so that local time is now hh:mm on [day] (the gates stay where they are). */
        fun at(hh: Int, mm: Int) {
            val target = LocalDate.parse(day, FMT).atTime(hh, mm).toInstant(ZoneOffset.UTC).toEpochMilli()
            TimeZone.setDefault(SimpleTimeZone((target - System.currentTimeMillis()).toInt(), "UTC"))
        }
    }

    private fun login() {
        rule.onNodeWithText("手机号").performTextInput("13900000000")
        rule.onNodeWithText("密码").performTextInput("user123")
        rule.onNodeWithText("登录").performClick()
        rule.waitUntil(15_000) { !vm.uiState.value.showLogin }
    }

    private fun load() {
        val before = log.size
        rule.onNodeWithText("加载").performClick()
        rule.waitUntil(15_000) { log.drop(before).any { it.startsWith("分时图加载") || it.startsWith("加载失败") } }
    }

    private fun serverRows(date: String): JSONArray =
        JSONArray(URL("${ApiClient.primaryBase()}/api/data/auction?date=$date").readText())

    /** 加载 pulls today's list; each card shows the server row's fields; the mini charts follow. */
    @Test
    fun loadShowsServerCardsAndMiniCharts() {
        login()
        load()
        val rows = serverRows(day)
        assertEquals(rows.length(), vm.uiState.value.stocks.size)
        assertEquals(rows.length(), vm.uiState.value.miniCharts.size)
        val r = rows.getJSONObject(0)
        // the first card (server order = score order) carries every field the card shows
        rule.onNode(hasText("#1") and hasText(r.getString("代码")) and hasText(r.getString("名称")) and hasText(r.getString("_score")) and
            hasText("%+.2f%%".format(r.getDouble("竞价涨幅%"))) and hasText("%+.2f%%".format(r.getDouble("实时涨幅%"))) and
            hasText("%+.0f万".format(r.getDouble("竞价净额_万"))) and hasText(r.getString("涨停买额")) and
            hasText("%.1f%%".format(r.getDouble("竞价换手%"))) and hasText("%+.0f".format(r.getDouble("异动金额"))) and
            hasText("%.1f亿".format(r.getDouble("流通市值_亿"))) and hasText("%.1f%%".format(r.getDouble("异动比"))) and
            hasText("强度" + r.getString("板块强度")) and hasText(r.getString("概念板块"))).assertIsDisplayed()
        TestHost.screenshot(rule.activity.window.decorView, "stock-list")
    }

    /** Before 09:26 today's list does not load (log); a guest before 10:00 gets a greyed button and its notice. */
    @Test
    fun loadGatesBeforeOpen() {
        at(9, 40)
        rule.onNodeWithText("游客浏览").performClick()
        rule.onNodeWithText("加载").assertIsNotEnabled()
        rule.onNodeWithText("游客在交易日10:00前不可加载当日数据").assertIsDisplayed()
        at(9, 20)
        rule.onNodeWithText("登录").performClick()
        login()
        rule.onNodeWithText("加载").performClick()
        rule.waitForIdle()
        assertEquals("交易日9:26前不可加载当日数据", log.last())
        assertTrue(vm.uiState.value.stocks.isEmpty())
        // the calendar's 今天 meets the same gate
        rule.onNodeWithText(LocalDate.parse(day, FMT).toString()).performClick()
        rule.onNodeWithText("今天").performClick()
        rule.waitForIdle()
        assertEquals("交易日9:26前不可加载当日数据", log.last())
        assertTrue(vm.uiState.value.stocks.isEmpty())
    }

    /** A failed load (server down, then a 401) puts its message in the log, no list. */
    @Test
    fun failedLoadShowsItsMessageInLog() {
        rule.onNodeWithText("游客浏览").performClick()
        StubServer.stop()
        load()
        rule.onNodeWithContentDescription("日志").performClick()
        assertTrue(log.last(), log.last().startsWith("加载失败: "))
        rule.onNodeWithText(log.last()).assertIsDisplayed()
        assertTrue(vm.uiState.value.stocks.isEmpty())

        TestHost.startStub()
        rule.onNodeWithText("登录").performClick()
        login()
        // the same account signs in elsewhere: this session is dropped and the server answers 401
        (URL("${ApiClient.primaryBase()}/api/login").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write("""{"phone":"13900000000","password":"user123"}""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        load()
        assertTrue(log.contains("加载失败: 需要登录"))
        assertTrue(vm.uiState.value.stocks.isEmpty())
    }

    /** The calendar crosses years, holidays and weekends take no tap, a weekday loads and closes it; 今天 too. */
    @Test
    fun calendarPicksWeekdayAndLoadsIt() {
        rule.onNodeWithText("游客浏览").performClick()
        val d = LocalDate.parse(day, FMT)
        rule.onNodeWithText(d.toString()).performClick()
        rule.onNodeWithText("${d.year}年").assertIsDisplayed()
        rule.onNodeWithText("${d.monthValue}月").assertIsDisplayed()
        val arrows = rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))
        repeat(13 - d.monthValue) { arrows[1].performClick() }
        rule.onNodeWithText("${d.year + 1}年").assertIsDisplayed()
        rule.onNodeWithText("1月").assertIsDisplayed()
        // back to October 2026: 1 Oct (Thursday) and 5 Oct (Monday) are holidays, 3 Oct a Saturday
        repeat((d.year + 1) * 12 + 1 - (2026 * 12 + 10)) { arrows[0].performClick() }
        rule.onNodeWithText("2026年").assertIsDisplayed()
        fun cell(n: Int) = rule.onNode(hasText("$n") and hasAnyAncestor(isDialog()))
        listOf(1, 3, 5).forEach { cell(it).assertHasNoClickAction() }
        // 10 Oct, a Saturday worked in lieu of the holiday, is a make-up workday
        assertEquals(DayType.WORKDAY, dayType("20261010"))
        cell(9).assertHasClickAction().performClick()
        rule.onNode(isDialog()).assertDoesNotExist()
        rule.waitUntil(15_000) { log.last().startsWith("分时图加载") }
        assertEquals("20261009", vm.uiState.value.dateStr)
        assertEquals(serverRows("20261009").length(), vm.uiState.value.stocks.size)
        rule.onNodeWithText("2026-10-09").assertIsDisplayed()

        rule.onNodeWithText("2026-10-09").performClick()
        rule.onNodeWithText("今天").performClick()
        rule.onNode(isDialog()).assertDoesNotExist()
        rule.waitUntil(15_000) { vm.uiState.value.dateStr == day && log.last().startsWith("分时图加载") }
        rule.onNodeWithText(d.toString()).assertIsDisplayed()
    }

    /** A date picked while the one before is still loading; the earlier answer, coming last, is dropped. */
    @Test
    fun laterPickWinsOverSlowerEarlierLoad() {
        rule.onNodeWithText("游客浏览").performClick()
        // the primary takes the first load's request and holds it
        StubServer.close(TestHost.primaryPort)
        val hold = ServerSocket(TestHost.primaryPort, 50, InetAddress.getLoopbackAddress()).apply { soTimeout = 15_000 }
        rule.runOnIdle { vm.setDateAndLoad("20261214") }
        val first = hold.accept()
        // the second goes to the backup and is shown
        fun field(name: String) = ApiClient::class.java.getDeclaredField(name).apply { isAccessible = true }
        try {
            field("onBackup").setBoolean(null, true)
            field("backupSinceMs").setLong(null, System.currentTimeMillis())
            rule.runOnIdle { vm.setDateAndLoad("20261215") }
            rule.waitUntil(15_000) { log.last().startsWith("分时图加载") }
            // now the first fails over to the backup and gets its answer
            hold.close(); first.close()
            TestHost.idleUntil { ShadowLog.getLogsForTag("AuctionAPI").any { it.msg == "GET /api/data/auction?date=20261214 @${ApiClient.backupBase()}" } }
            TestHost.idle(1500)
            assertEquals("20261215", vm.uiState.value.dateStr)
            assertEquals(Days.auction("20261215").getJSONObject(0).getString("代码"), vm.uiState.value.stocks[0].code)
        } finally {
            field("onBackup").setBoolean(null, false); hold.close()
        }
    }

    /** The chips sort by score, realtime and auction change; tapping the active one flips the order. */
    @Test
    fun sortChipsReorderTheList() {
        rule.onNodeWithText("游客浏览").performClick()
        load()
        val rows = serverRows(day).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        fun top(name: String) = rule.onNode(hasText("#1") and hasText(name)).assertIsDisplayed()
        rule.onNodeWithText("评分↓").assertIsDisplayed()
        top(rows.first().getString("名称"))
        rule.onNodeWithText("实时").performClick()
        top(rows.maxBy { it.getDouble("实时涨幅%") }.getString("名称"))
        rule.onNodeWithText("实时↓").performClick()
        rule.onNodeWithText("实时↑").assertIsDisplayed()
        top(rows.minBy { it.getDouble("实时涨幅%") }.getString("名称"))
        rule.onNodeWithText("竞价").performClick()
        rule.onNodeWithText("竞价↓").assertIsDisplayed()
        rule.onNodeWithText("实时").assertIsDisplayed()
        top(rows.maxBy { it.getDouble("竞价涨幅%") }.getString("名称"))
    }

    /** Today's list is pulled again every 15 s with the quotes laid over it; after 16:00 at most once an hour. */
    @Test
    fun realtimeRefreshEvery15s() {
        login()
        load()
        val f = File(data, "days/default.json")
        val orig = f.readText()
        // 中际旭创 (#1 by score) gets a new price and net amount on the server and in the quote feed
        fun change(now: String, net: Int) = f.writeText(orig.replace(""""now": 198.25, "cap": 1850, "prevAmt": 389852, "zt": 2893, "net": 412,""",
            """"now": $now, "cap": 1850, "prevAmt": 389852, "zt": 2893, "net": $net,"""))
        fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        fun card(chg: String, net: Int) = rule.onNode(hasText("中际旭创") and hasText(chg) and hasText("+${net}万"))
        try {
            change("190.00", 500)
            tick()
            TestHost.idleUntil { vm.uiState.value.stocks[0].netAmount == 500.0 }
            card("+13.10%", 500).assertIsDisplayed()

            at(16, 30)
            change("185.00", 600)
            tick()
            TestHost.idleUntil { vm.uiState.value.stocks[0].netAmount == 600.0 }
            card("+10.12%", 600).assertIsDisplayed()
            change("180.00", 700)
            tick()
            TestHost.idle(2000)
            card("+10.12%", 600).assertIsDisplayed()
        } finally {
            f.writeText(orig)
        }
    }

    /** The log button shows the newest ten lines and hides them again; 清空 empties the log. */
    @Test
    fun logPanelShowsNewestTenAndClears() {
        rule.onNodeWithText("游客浏览").performClick()
        repeat(4) { load() }
        val icon = rule.onNodeWithContentDescription("日志")
        icon.performClick()
        val shown = log.takeLast(10)
        assertTrue(log.size > 10)
        log.dropLast(10).filter { it !in shown }.forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        shown.distinct().forEach { m -> assertEquals(shown.count { it == m }, rule.onAllNodesWithText(m).fetchSemanticsNodes().size) }
        icon.performClick()
        rule.onNodeWithText("清空").assertDoesNotExist()
        icon.performClick()
        rule.onNodeWithText("清空").performClick()
        assertTrue(log.isEmpty())
        rule.onNodeWithText(shown.last()).assertDoesNotExist()
    }

    /** Help and backtest open the browser at the current base. */
    @Test
    fun helpAndBacktestOpenBrowser() {
        rule.onNodeWithText("游客浏览").performClick()
        val app = shadowOf(rule.activity.application)
        rule.onNodeWithContentDescription("使用说明").performClick()
        app.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("${ApiClient.currentBase()}/help", it.dataString)
        }
        rule.onNodeWithContentDescription("历史回测").performClick()
        assertEquals("${ApiClient.currentBase()}/backtest", app.nextStartedActivity.dataString)
    }
}
