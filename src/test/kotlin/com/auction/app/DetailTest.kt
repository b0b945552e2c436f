package com.auction.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import com.auction.app.viewmodel.StockViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.awt.Color
import javax.imageio.ImageIO

/** The stock detail screen (chart read-out, three ways back) and its broker buttons. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DetailTest {
    companion object {
        init { TestHost.startStub() }   // once per class: a restart right after stop() can find the port still bound
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[StockViewModel::class.java]

    /** Guest mode, then a past weekday loaded (the calendar's pick), with the server's mini charts. */
    private fun loadDay() {
        rule.onNodeWithText("游客浏览").performClick()
        rule.runOnIdle { vm.setDateAndLoad("20261215") }
        rule.waitUntil(15_000) { vm.uiState.value.miniCharts.isNotEmpty() }
    }

    private fun openStock(name: String) {
        rule.onNodeWithText(name).performClick()
        rule.waitForIdle()
        rule.onNodeWithText("开幅").assertIsDisplayed()
    }

    private fun assertOnList() {
        rule.waitForIdle()
        assertFalse(vm.uiState.value.showDetail)
        rule.onNodeWithText("开幅").assertDoesNotExist()
        rule.onNodeWithText("寒武纪").assertIsDisplayed()
    }

    @Test
    fun detailShowsChartReadoutAndGoesBack() {
        loadDay()
        openStock("寒武纪")
        val chart = vm.uiState.value.miniCharts.getValue("688256")
        assertEquals(chart, vm.uiState.value.selectedChart)
        rule.onNodeWithText("未匹配量").assertIsDisplayed()
        rule.onNodeWithContentDescription("同花顺").assertIsDisplayed()
        rule.onNodeWithContentDescription("东方财富").assertIsDisplayed()

        // touch the first bar of the remain chart (just below its label): the read-out shows that point
        val label = rule.onNodeWithText("未匹配量", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        rule.onRoot().performTouchInput { click(Offset(label.left, label.bottom + 40.dp.toPx())) }
        rule.onNodeWithText("价格", substring = true, useUnmergedTree = true).assertIsDisplayed()
        rule.onNodeWithText(chart.timeData[0], useUnmergedTree = true).assertIsDisplayed()
        // a tap elsewhere clears it
        rule.onNodeWithText("开幅", useUnmergedTree = true).performClick()
        rule.onNodeWithText("价格", substring = true, useUnmergedTree = true).assertDoesNotExist()

        rule.onNodeWithContentDescription("返回").performClick()
        assertOnList()
        openStock("寒武纪")
        Espresso.pressBack()
        assertOnList()
        openStock("寒武纪")
        rule.onRoot().performTouchInput { swipeRight() }
        assertOnList()
    }

    /** An auction below the previous close throughout (浦发银行 on 20261214): its change curve still spans its chart, top to bottom. */
    @Test
    fun negativeChangeCurveFillsItsChart() {
        rule.onNodeWithText("游客浏览").performClick()
        rule.runOnIdle { vm.setDateAndLoad("20261214") }
        rule.waitUntil(15_000) { vm.uiState.value.miniCharts.isNotEmpty() }
        // the card's tap (SelectStockAction) for a card that may be below the fold
        rule.runOnIdle { vm.selectStock(vm.uiState.value.stocks.single { it.code == "600000" }) }
        rule.onNodeWithText("开幅").assertIsDisplayed()
        assertTrue(vm.uiState.value.selectedChart!!.changeCurve.all { it < 0 })
        // the change chart is 80dp tall and ends 4dp above the 未匹配量 label; the curve is drawn in red
        val label = rule.onNodeWithText("未匹配量", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val root = rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val shot = ImageIO.read(TestHost.screenshot(root, "detail-negative-curve"))
        val dp = rule.activity.resources.displayMetrics.density
        val top = (label.top - 84 * dp).toInt()
        val red = (top until (label.top - 4 * dp).toInt()).filter { y ->
            (0 until shot.width).any { x -> Color(shot.getRGB(x, y)).let { it.red > 120 && it.red > 2 * it.green } }
        }
        assertTrue("curve's top ${red.first() - top}px below the chart's", red.first() - top < 4 * dp)
        assertTrue("curve's bottom ${top + 80 * dp - red.last()}px above the chart's", top + 80 * dp - red.last() < 4 * dp)
    }

    @Test
    fun detailButtonsOpenBrokerApps() {
        loadDay()
        openStock("平安银行")
        val app = shadowOf(rule.activity.application)
        app.clearNextStartedActivities()
        app.checkActivities(true)
        val pm = shadowOf(rule.activity.packageManager)
        val browser = ComponentName("com.android.browser", "com.android.browser.Browser")
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        // broker apps absent: the web pages
        rule.onNodeWithContentDescription("同花顺").performClick()
        assertEquals("https://stockpage.10jqka.com.cn/000001/", app.nextStartedActivity.dataString)
        rule.onNodeWithContentDescription("东方财富").performClick()
        assertEquals("https://quote.eastmoney.com/unify/r/0000001", app.nextStartedActivity.dataString)

        // 同花顺 installed with its scheme: the deep link into the app
        val ths = ComponentName("com.hexin.plat.android", "com.hexin.plat.android.Hexin")
        pm.addActivityIfNotPresent(ths)
        pm.addIntentFilterForActivity(ths, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("amihexin")
        })
        rule.onNodeWithContentDescription("同花顺").performClick()
        val i = app.nextStartedActivity
        assertEquals("com.hexin.plat.android", i.`package`)
        assertEquals("amihexin://command=GGFS&action=GGFS&stockcode=000001&marketid=2", i.dataString)
        assertNull(app.nextStartedActivity)
    }
}
