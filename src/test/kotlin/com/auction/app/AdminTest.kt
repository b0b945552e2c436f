package com.auction.app

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.auction.app.data.ApiClient
import com.auction.app.ui.theme.AccentPink
import com.auction.app.ui.theme.AccentYellow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate

/** The admin panel, run as the seed admin against the stand-in. (No screen-size qualifier: with one, a text field in a dialog never idles, robolectric#8460.) */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminTest {
    init { TestHost.startStub() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun user(phone: String) = runBlocking { ApiClient.adminListUsers() }.getOrThrow().single { it.phone == phone }

    /** Logs in as the seed admin through the login screen and opens the panel from the top bar. */
    private fun openPanel() {
        rule.onNodeWithText("手机号").performTextInput("13800000000")
        rule.onNodeWithText("密码").performTextInput("admin123")
        rule.onNodeWithText("登录").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("管理").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("管理").performClick()
        rule.waitUntil(15_000) { has("13900000000") && has("种子用户(13900000000)") }
    }

    @Test
    fun addUserIsListedAndHeld() {
        openPanel()
        rule.onNodeWithText("手机号 (11位)").performTextInput("13700000000")
        rule.onNodeWithText("随机").performClick()
        rule.onNodeWithText("黄金").performScrollTo().performClick()            // 取消勾选：黄金不可见
        rule.onNodeWithText("添加").performScrollTo().performClick()
        rule.waitUntil(15_000) { has("添加成功") }
        rule.onNodeWithText("复制").performClick()
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("手机号:13700000000 密码:"))
        rule.onNodeWithText("好的").performClick()
        rule.waitUntil(15_000) { has("13700000000") }
        // 服务端收到的是勾选（可见）的受限视图
        assertEquals(listOf("hufu", "yijiner", "weipan", "chuangye"), user("13700000000").views)
        assertEquals(8, clip.substringAfter("密码:").substringBefore(' ').length)

        // 失败：同号再加，消息栏给出原因，服务端不变
        rule.onNodeWithText("手机号 (11位)").performTextInput("13700000000")
        rule.onNodeWithText("密码").performTextInput("x")
        rule.onNodeWithText("添加").performScrollTo().performClick()
        rule.waitUntil(15_000) { has("添加失败: 用户已存在") }
        assertEquals(clip.substringAfter("密码:").substringBefore(' '), user("13700000000").password)
        rule.onNodeWithText("关闭").performScrollTo().performClick()
        rule.waitUntil(5_000) { !has("添加失败: 用户已存在") }
    }

    @Test
    fun blankEditFieldLeavesValueUnchanged() {
        openPanel()
        rule.onAllNodesWithContentDescription("编辑")[1].performScrollTo().performClick()    // 13900000000
        rule.onNodeWithText("新密码 (留空不改)").performTextReplacement("newpw1")
        rule.onNodeWithText("新过期 YYYY-MM-DD (留空不改)").performTextClearance()
        rule.onNodeWithText("确定").performClick()
        rule.waitUntil(15_000) { user("13900000000").password == "newpw1" }
        assertEquals("2099-12-31", user("13900000000").expiry)
    }

    @Test
    fun licenceListDaysLeftRedMarkAndToggle() {
        openPanel()
        val today = LocalDate.now()
        runBlocking {
            ApiClient.adminNewLicense("13900000000", "五天", today.plusDays(5).toString())
            ApiClient.adminNewLicense("13900000000", "六天", today.plusDays(6).toString())
        }
        rule.onNodeWithText("全部刷新").performScrollTo().performClick()
        rule.waitUntil(15_000) { has("剩5天") && has("剩6天") }
        fun color(text: String): Any {
            val out = mutableListOf<TextLayoutResult>()
            rule.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(out)
            return out[0].layoutInput.style.color
        }
        assertEquals(AccentPink, color("剩5天"))
        assertEquals(AccentYellow, color("剩6天"))

        // 种子授权码：启用中 → 点图标停用
        val seed = "5eed0c0de13900aa"
        rule.onAllNodesWithContentDescription("停用")[0].performScrollTo().performClick()
        rule.waitUntil(15_000) { has("操作成功") }
        assertFalse(runBlocking { ApiClient.adminListLicenses() }.getOrThrow().single { it.token == seed }.isActive)
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("启用").fetchSemanticsNodes().size == 1 }
    }
}
