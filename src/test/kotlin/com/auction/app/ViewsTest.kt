package com.auction.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.auction.app.data.ApiClient
import com.auction.app.ui.components.DayType
import com.auction.app.ui.components.dayType
import com.auction.app.viewmodel.StockViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.Days
import stubs.StubServer
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** View tabs from /api/views, locked tabs, leaderboards (ApiClient.loadLeaderboard) shown as cards. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ViewsTest {
    init {
        System.setProperty("stubs.dir", data.path)
        TestHost.startStub()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[StockViewModel::class.java]

    companion object {
        private const val T = 15_000L
        private const val D = "20261215"

        /** A copy of the stand-in's data in which 主板尾盘 is a non-gated view. */
        private val data: File = Files.createTempDirectory("views").toFile().also { d ->
            File("stubs/data").copyRecursively(d)
            val v = JSONArray(File(d, "views.json").readText())
            (0 until v.length()).map { v.getJSONObject(it) }.first { it.getString("id") == "weipan" }.put("gated", false)
            File(d, "views.json").writeText(v.toString())
        }

        /** Two trading weekdays of this month (the calendar opens on it), with the two days' own data. */
        private val days: List<String> = LocalDate.now().withDayOfMonth(1).let { first ->
            val hol = JSONObject(File(data, "calendar.json").readText()).getJSONArray("holidays").toString()
            (0 until first.lengthOfMonth()).map { first.plusDays(it.toLong()).format(DateTimeFormatter.BASIC_ISO_DATE) }
                .filter { dayType(it) == DayType.WEEKDAY && it !in hol }.take(2)
        }.onEachIndexed { i, d -> File(data, "days/2026121${4 + i}.json").copyTo(File(data, "days/$d.json"), overwrite = true) }

        private fun codes(t: JSONObject) = t.getJSONArray("rows").let { r -> (0 until r.length()).map { r.getJSONArray(it).getString(1) } }
        private fun board(view: String, date: String, ranked: Boolean) = Days.viewTable(date, Days.view(view)!!, ranked)
    }

    private fun pickDate(d: String) {
        val s = vm.uiState.value.dateStr
        rule.onNodeWithText("${s.take(4)}-${s.substring(4, 6)}-${s.takeLast(2)}").performClick()
        rule.onNode(hasText(d.takeLast(2).trimStart('0')) and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(T) { vm.uiState.value.dateStr == d && !vm.uiState.value.isLoading }
    }

    /** The cards show the stand-in's ranked board of [view] on [date], in its order. */
    private fun showsBoard(view: String, date: String) {
        val t = board(view, date, true)
        rule.waitUntil(T) { !vm.uiState.value.leaderboardLoading && vm.uiState.value.leaderboard?.rows?.map { it[1].text } == codes(t) }
        val first = t.getJSONArray("rows").getJSONArray(0)
        rule.onNodeWithText("#1").assertIsDisplayed()
        rule.onNodeWithText(first.getString(1)).assertIsDisplayed()
        rule.onNodeWithText(first.getString(2)).assertIsDisplayed()
    }

    @Test
    fun tabsOpenLeaderboardsOfTheLoadedDate() {
        rule.onNodeWithText("手机号").performTextInput("13900000000")
        rule.onNodeWithText("密码").performTextInput("user123")
        rule.onNodeWithText("登录").performClick()
        rule.waitUntil(T) { vm.uiState.value.allowedViews == listOf("hongxing", "yijiner") }
        pickDate(days[0])
        // 万两 is gated, not open and not granted: the tap only explains
        rule.onNodeWithText("万两").performClick()
        assertEquals("未开通「万两」权限，请联系管理员开通", ShadowToast.getTextOfLatestToast())
        assertEquals("main", vm.uiState.value.viewMode)
        rule.onNodeWithText("黄金").performClick()
        showsBoard("hongxing", days[0])
        assertNotEquals(codes(board("hongxing", days[0], true)), codes(board("hongxing", days[1], true)))
        // a new date while on the view reloads the view
        pickDate(days[1])
        showsBoard("hongxing", days[1])
        TestHost.screenshot(rule.activity.window.decorView, "views-board")
        // 刷新 with the server down: the error and 重试; 重试 with it back: the board again
        val ports = listOf(TestHost.primaryPort, TestHost.backupPort)
        ports.forEach { StubServer.close(it) }
        rule.onNodeWithText("刷新").performScrollTo().performClick()
        rule.waitUntil(T) { vm.uiState.value.leaderboard?.error?.startsWith("加载失败") == true }
        ports.forEach { StubServer.listen(it) }
        rule.onNodeWithText("重试").performClick()
        showsBoard("hongxing", days[1])
        // back on main: the stock list again
        rule.onNodeWithText("主力评分").performScrollTo().performClick()
        rule.onAllNodesWithText(Days.auction(days[1]).getJSONObject(0).getString("名称")).onFirst().assertIsDisplayed()
    }

    /** A gated view: without a session a need-login answer; with one the ranked board; not granted or a dropped session, the snapshot's answer. */
    @Test
    fun gatedViewRankedWithSession() = runBlocking<Unit> {
        ApiClient.logout()
        val guest = ApiClient.loadLeaderboard("chuangye", D).getOrThrow()
        assertEquals("not_logged_in", guest.error)
        assertTrue(guest.needLogin)
        ApiClient.login("13900000000", "user123").getOrThrow()
        val hx = ApiClient.loadLeaderboard("hongxing", D).getOrThrow()
        assertEquals(codes(board("hongxing", D, true)), hx.rows.map { it[1].text })
        assertNotEquals(codes(board("hongxing", D, false)), hx.rows.map { it[1].text })
        val hf = ApiClient.loadLeaderboard("hufu", D).getOrThrow()
        assertEquals("未开通「万两」权限", hf.error)
        assertFalse(hf.needLogin)
        TestHost.startStub()   // the server forgets the session
        assertTrue(ApiClient.loadLeaderboard("hongxing", D).getOrThrow().needLogin)
    }

    /** The main board (/api/liveboard): a column per row 'by' value, and every cell under its own header, in both readers. */
    @Test
    fun mainBoardCellsUnderTheirHeaders() = runBlocking<Unit> {
        val rows = Days.liveboard(D).getJSONArray("rows")
        val lb = ApiClient.loadLeaderboard("main", D).getOrThrow()
        val ready = ApiClient.fetchViewReady("main", D).getOrThrow()
        for ((cols, cells) in listOf(lb.columns to lb.rows, ready.columns to ready.rows)) {
            assertEquals(listOf("代码", "名称", "_score", "主力分歧X", "择时加成", "综合详述", "测试版A LGB", "测试版B XGB", "参考分段XGB", "融合模型"), cols)
            assertEquals(rows.length(), cells.size)
            cells.forEachIndexed { i, row ->
                assertEquals(cols.size, row.size)
                assertEquals(rows.getJSONObject(i).getString("_score"), row[cols.indexOf("_score")].text)
                assertEquals(rows.getJSONObject(i).getString("xphase"), row[cols.indexOf("主力分歧X")].text)
            }
        }
    }

    /** A non-gated view comes as the server's snapshot, sorted here by its declared column (评分); missing cells read "-". */
    @Test
    fun nonGatedViewSortedByDeclaredColumn() = runBlocking<Unit> {
        ApiClient.loadViews().getOrThrow()
        val lb = ApiClient.loadLeaderboard("weipan", D).getOrThrow()
        val snap = board("weipan", D, false)
        assertEquals(snap.getJSONArray("columns").toString(), JSONArray(lb.columns).toString())
        val score = lb.columns.indexOf("评分")
        val scores = lb.rows.map { it[score].num!! }
        assertEquals(scores.sorted(), scores)
        assertNotEquals(codes(snap), lb.rows.map { it[1].text })
        assertEquals(codes(snap).toSet(), lb.rows.map { it[1].text }.toSet())
        val streak = Days.stocks(D).associate { it.code to it.lianban.ifEmpty { "-" } }
        val col = lb.columns.indexOf("连板")
        assertEquals(lb.rows.map { streak[it[1].text] }, lb.rows.map { it[col].text })
        assertTrue(lb.rows.any { it[col].text == "-" })
    }
}
