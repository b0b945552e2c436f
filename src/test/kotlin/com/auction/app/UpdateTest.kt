package com.auction.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.auction.app.data.ApiClient
import com.auction.app.data.AppUpdate
import com.auction.app.data.UserPrefs
import com.auction.app.viewmodel.StockViewModel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files

/** Check for update by hand against the stand-in's manifest (refused: nobody here holds the key), the download rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UpdateTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[StockViewModel::class.java]
    /**
     * Only exact REFUSED lines count, and earlier lines in the log are included, so check compares
     * the count before and after a click.
     */
    private val refused get() = vm.uiState.value.logMessages.count { it == REFUSED }

    companion object {
        const val REFUSED = "检查更新失败：网络不通或服务端未发布版本信息"
        // the stand-in reads a copy of the data files, so a test can change the manifest
        private val data = Files.createTempDirectory("stubs").toFile().also { File(System.getProperty("stubs.dir") ?: "stubs/data").copyRecursively(it) }
        init { System.setProperty("stubs.dir", data.path); TestHost.startStub() }
    }

    /**
     * The helper waits for one more refused line, not a particular line, and then fetches the
     * manifest again to confirm that the cause is the signature message.
     */
    private fun check(click: () -> Unit) {
        val before = refused
        click()
        rule.waitUntil(15_000) { refused > before }
        assertEquals("签名校验失败", runBlocking { ApiClient.fetchAppVersion() }.exceptionOrNull()?.message)
    }

    @Test
    fun manualCheckSaysManifestRefused() {
        // the stand-in signs with a key of its own: bad signature (login screen's link)
        check { rule.onNodeWithText("检查更新").performClick() }
        rule.onNodeWithText("游客浏览").performClick()
        // a manifest under another key id (top bar's version text)
        val f = File(data, "app-version.json")
        // Only key_id is changed to "m2", and the check must still end in the same refusal and the
        // same signature message.
        f.writeText(JSONObject(f.readText()).put("key_id", "m2").toString())
        check { rule.onNodeWithText("v1.0.0").performClick() }
        rule.onNodeWithContentDescription("日志").performClick()
        // There is one refused line per check, and both must be visible once the log panel is
        // open.
        rule.onAllNodesWithText(REFUSED).assertCountEquals(2)
        assertNull(vm.uiState.value.updateInfo)
        rule.onNodeWithText("立即更新").assertDoesNotExist()
    }

    @Test
    fun updateDialogAndDownloadRules() {
        val started = shadowOf(rule.activity.application)
        started.clearNextStartedActivities()
        // The rejected list covers plain http, another host, another path, a host with a suffix
        // appended, and a relative path. Each one must start nothing and log its own rejection.
        val ok = listOf("https://203.0.113.10/static/a.apk", "https://mirror.example/static/auction-9.9.0.apk")
        val bad = listOf("http://mirror.example/static/a.apk", "https://other.example/static/a.apk",
            "https://mirror.example/files/a.apk", "https://mirror.example.other/static/a.apk", "/static/a.apk")
        ok.forEach { AppUpdate.openDownload(rule.activity, it); assertEquals(it, started.nextStartedActivity.dataString) }
        bad.forEach { AppUpdate.openDownload(rule.activity, it); assertNull(it, started.nextStartedActivity) }
        val logged = ShadowLog.getLogsForTag("AuctionUpdate").map { it.msg }
        bad.forEach { assertTrue(it, "拒绝打开非白名单下载地址: $it" in logged) }

        // the dialog shows whenever the state holds an update
        val info = ApiClient.AppVersion(version = "9.9.0", versionCode = 990, url = ok[1])
        // This sets the state directly, so the dialog's behaviour is tested without a manifest
        // that passes verification.
        vm._uiState.update { it.copy(updateInfo = info) }
        rule.onNodeWithText("发现新版本 v9.9.0").assertExists()
        rule.onNodeWithText("立即更新").performClick()
        assertEquals(ok[1], started.nextStartedActivity.dataString)
        assertEquals(990, UserPrefs.updateShownCode(rule.activity))
        // The reset to 0 means the final assertion proves that 暂不更新 stores 990 by itself.
        UserPrefs.setUpdateShownCode(rule.activity, 0)
        rule.onNodeWithText("暂不更新").performClick()
        rule.onNodeWithText("发现新版本 v9.9.0").assertDoesNotExist()
        assertEquals(990, UserPrefs.updateShownCode(rule.activity))
    }
}
