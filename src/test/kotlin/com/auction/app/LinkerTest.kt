package com.auction.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.auction.app.data.StockLinker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** StockLinker's market numbering and its fallback order (deep link, scheme, launcher, web). */
@RunWith(RobolectricTestRunner::class)
class LinkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val started = shadowOf(app)
    private val pm = shadowOf(app.packageManager)

    /** Only what the package manager can resolve may start. */
    @Before
    fun onlyResolvable() {
        started.checkActivities(true)
        started.clearNextStartedActivities()
    }

    /** Makes [pkg] resolvable: an activity for the URL [scheme], or a launcher entry. */
    private fun install(pkg: String, scheme: String? = null) {
        val c = ComponentName(pkg, "$pkg.${scheme ?: "Launcher"}")
        pm.addActivityIfNotPresent(c)
        pm.addIntentFilterForActivity(c, if (scheme == null) IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            else IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }

    /** The one Intent that [link] started. */
    private fun opened(link: () -> Boolean): Intent {
        assertTrue(link())
        return started.nextStartedActivity.also { assertNull(started.nextStartedActivity) }
    }

    @Test
    fun marketRules() {
        install(THS, "amihexin"); install(EM, "dfcf18")
        // code -> (同花顺 marketid, 东财 market): 6/5/900 are Shanghai for both; "920" is not, though it starts with 9
        mapOf("600000" to "1,1", "510300" to "1,1", "900901" to "1,1", "920001" to "2,0", "000001" to "2,0",
            "300308" to "2,0", " 2344" to "2,0").forEach { (code, ids) ->
            val pure = code.trim().padStart(6, '0')
            val (ths, em) = ids.split(",")
            assertEquals("amihexin://command=GGFS&action=GGFS&stockcode=$pure&marketid=$ths",
                opened { StockLinker.linkTHS(app, code) }.dataString)
            assertEquals("dfcf18://stock?market=$em&code=$pure", opened { StockLinker.linkEastMoney(app, code) }.dataString)
        }
    }

    @Test
    fun fallbackOrder() {
        // nothing to open at all
        assertFalse(StockLinker.linkTHS(app, "600000"))
        assertNull(started.nextStartedActivity)
        // apps absent: the web pages
        install("com.android.browser", "https")
        assertEquals("https://stockpage.10jqka.com.cn/600000/", opened { StockLinker.linkTHS(app, "600000") }.dataString)
        assertEquals("https://quote.eastmoney.com/unify/r/1600000", opened { StockLinker.linkEastMoney(app, "600000") }.dataString)
        // installed without the scheme: the launcher
        install(THS); install(EM)
        assertEquals(ComponentName(THS, "$THS.Launcher"), opened { StockLinker.linkTHS(app, "600000") }.component)
        // the bare scheme (东财's second scheme) before the launcher, the deep link before both
        install(EM, "eastmoney")
        opened { StockLinker.linkEastMoney(app, "600000") }.run {
            assertEquals("eastmoney://stock?market=1&code=600000", dataString); assertEquals(EM, `package`)
        }
        install(THS, "amihexin")
        opened { StockLinker.linkTHS(app, "600000") }.run {
            assertEquals("amihexin://command=GGFS&action=GGFS&stockcode=600000&marketid=1", dataString); assertEquals(THS, `package`)
        }
    }

    companion object {
        const val THS = "com.hexin.plat.android"
        const val EM = "com.eastmoney.android.berlin"
    }
}
