/*
 * Checks three rules behind the stock list, with no UI involved. sortStocks is fed a four-item
 * list and its order is read back as a string of codes. The load gates are driven by moving the
 * default time zone, so the device clock appears to read a chosen local time. A real server row is
 * parsed and compared field by field with a StockItem built by hand.
 */
package com.auction.app

import com.auction.app.data.ApiClient
import com.auction.app.data.StockItem
import com.auction.app.ui.screens.sortStocks
import com.auction.app.viewmodel.StockViewModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.SimpleTimeZone
import java.util.TimeZone

/** The rules under the stock list: sortStocks, the 9:26 / 10:00 load gates, parseStockItem on a server row. */
@RunWith(RobolectricTestRunner::class)
class ListRulesTest {
    /**
     * JUnit makes a new instance for each test method, so this runs before every test; the server
     * row test needs it for its request.
     */
    init { TestHost.startStub() }

    /** Local time is now [t] (the default time zone is shifted; the gates stay where they are). */
    private fun at(t: String) = TimeZone.setDefault(SimpleTimeZone(
        (LocalDateTime.parse(t).toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis()).toInt(), "UTC"))

    @Test
    fun sortStocksOrdersByColumnAndFlips() {
        // Sets only the fields the sort reads; code doubles as the name so the result spells the
        // order.
        fun s(code: String, score: String, realtime: Double, auction: Double) =
            StockItem(code = code, name = code, score = score, realtimeChange = realtime, auctionChange = auction)
        val list = listOf(s("a", "85", 1.0, 3.0), s("b", "未参与", 5.0, -1.0), s("c", "abc", -2.0, 9.0), s("d", "60.5", 0.5, 0.0))
        // Joins the sorted codes into one string, e.g. "adcb", so one assertEquals checks the
        // whole order.
        fun codes(column: String, descending: Boolean = true) = sortStocks(list, column, descending).joinToString("") { it.code }
        // numeric scores first, then non-numeric ones (as 0), 未参与 last (as -1)
        assertEquals("adcb", codes("score"))
        // Ascending is the exact reverse of descending, so 未参与 and non-numeric scores move to the
        // front.
        assertEquals("bcda", codes("score", false))
        // Realtime descending: b 5.0, a 1.0, d 0.5, c -2.0.
        assertEquals("badc", codes("realtime"))
        // Auction descending: c 9.0, a 3.0, d 0.0, b -1.0.
        assertEquals("cadb", codes("auction"))
        assertEquals("bdac", codes("auction", false))
        // A column name sortStocks does not know gives the same order as auction here.
        assertEquals("cadb", codes("other"))
    }

    @Test
    fun loadGatesForTodayOnWeekdays() {
        at("2026-12-14T09:40")   // a Monday
        val vm = StockViewModel()
        vm.guestMode()
        // Monday 09:40 is before the guest's 10:00 gate, so a plain load request is refused with
        // this log line.
        vm.requestLoad()
        assertEquals("游客在交易日10:00前不可加载当日数据", vm.uiState.value.logMessages.last())
        // Naming today's date explicitly is refused the same way, and no load starts.
        vm.setDateAndLoad("20261214")
        assertEquals("游客在交易日10:00前不可加载当日数据", vm.uiState.value.logMessages.last())
        assertEquals(false, vm.uiState.value.isLoading)

        // The same view model is re-queried after each clock move, so the gates must be computed
        // at call time.
        fun gates(t: String): Pair<Boolean, Boolean> { at(t); return vm.computeCanLoadToday() to vm.canGuestLoad() }
        assertEquals(false to false, gates("2026-12-14T09:25"))
        // 09:26 opens the general gate while the guest gate stays shut.
        assertEquals(true to false, gates("2026-12-14T09:26"))
        assertEquals(true to false, gates("2026-12-15T09:59"))
        assertEquals(true to true, gates("2026-12-18T10:00"))
        // On the weekend both gates are open whatever the hour.
        assertEquals(true to true, gates("2026-12-19T08:00"))   // Saturday
        assertEquals(true to true, gates("2026-12-20T09:00"))   // Sunday
    }

    @Test
    fun parseStockItemReadsServerRow() {
        val row = JSONArray(ApiClient.get("/api/data/auction?date=20261215")).getJSONObject(0)
        // rank is not read from the row: it is the second argument of parseStockItem.
        val expected = StockItem(
            rank = 7, code = row.getString("代码"), name = row.getString("名称"),
            auctionChange = row.getDouble("竞价涨幅%"), auctionTurnover = row.getDouble("竞价换手%"),
            ztBuyAmount = row.getString("涨停买额"), ztBuyRaw = row.getDouble("_涨停委买额_万"),
            netAmount = row.getDouble("竞价净额_万"), dongBi = row.getDouble("动比"),
            realtimeChange = row.getDouble("实时涨幅%"), floatCap = row.getDouble("流通市值_亿"),
            anomalyRatio = row.getDouble("异动比"), anomalyAmount = row.getDouble("异动金额"),
            score = row.getString("_score"), morphType = row.getString("_morph_type"), morphStars = row.getString("morphStars"),
            lianban = row.getString("连板"), boardStrength = row.getString("板块强度"), concept = row.getString("概念板块"),
            boardZtCount = row.getInt("_竞价涨停板块数"),
        )
        assertEquals(expected, ApiClient.parseStockItem(row, 7))
        // missing fields give the defaults
        assertEquals(StockItem(rank = 1, code = "", name = ""), ApiClient.parseStockItem(JSONObject(), 1))
    }
}
