/*
 * Drives the login screen and the start-up path against the local test server. LoginFlow holds
 * steps that other test classes import: filling the form, waiting for text, restarting the app in
 * the same process, and ending a session from outside. restartApp closes the current scenario,
 * reruns App.onCreate and launches a new MainActivity, so anything kept in static state survives
 * unless a test clears it. Each restarted scenario is closed by the caller through use.
 */
package com.auction.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.auction.app.LoginFlow.ADMIN
import com.auction.app.LoginFlow.USER
import com.auction.app.LoginFlow.logIn
import com.auction.app.LoginFlow.otherDeviceLogsIn
import com.auction.app.LoginFlow.restartApp
import com.auction.app.LoginFlow.waitText
import com.auction.app.data.ApiClient
import com.auction.app.data.UserPrefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

/** Steps the login-related tests share. */
internal object LoginFlow {
    /**
     * These are phone numbers the server accepts: USER with password user123, ADMIN with admin123,
     * and only ADMIN gets the 管理 button.
     */
    const val USER = "13900000000"
    const val ADMIN = "13800000000"

    /** Types phone and password on the login screen, ticks/unticks 记住密码 when asked, and taps 登录. */
    fun ComposeTestRule.logIn(phone: String, pw: String, toggleRemember: Boolean = false) {
        // performTextReplacement replaces the field's whole text, so a second logIn overwrites
        // what an earlier call typed.
        onNodeWithText("手机号").performTextReplacement(phone)
        onNodeWithText("密码").performTextReplacement(pw)
        // onNode must match exactly one toggleable node on screen. A click flips the box, so the
        // call ticks or unticks it depending on its current state.
        if (toggleRemember) onNode(isToggleable()).performClick()
        onNodeWithText("登录").performClick()
    }

    /**
     * Polls the whole tree for up to 15 seconds and throws if the text never appears.
     */
    fun ComposeTestRule.waitText(text: String) =
        waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The next start: the running activity goes, App.onCreate runs again, MainActivity starts as the launcher starts it. */
    fun restartApp(running: ActivityScenario<MainActivity>): ActivityScenario<MainActivity> {
        running.close()
        (App.appContext as App).onCreate()
        // Returns the new scenario; callers close it with use so the next restart or the rule's
        // teardown finds no stray activity.
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** The same account signs in on another device: the server drops this app's session. */
    fun otherDeviceLogsIn(phone: String, pw: String) {
        // Always goes to the primary base, outside the app's own client, so the app's stored
        // cookie is not involved.
        val c = URL(ApiClient.primaryBase() + "/api/login").openConnection() as HttpURLConnection
        // doOutput makes HttpURLConnection send a POST with the body written below.
        c.doOutput = true
        c.outputStream.use { it.write(JSONObject().put("phone", phone).put("password", pw).toString().toByteArray()) }
        // Reading the response completes the request; an error status makes getInputStream throw
        // and fails the test.
        c.inputStream.use { it.readBytes() }
    }
}

/** Log in, remember the password, auto-login at start, guest mode, switch account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LoginTest {
    init { TestHost.startStub() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val ctx get() = rule.activity.applicationContext

    @Test
    fun logInRemembersPassword() {
        // Submitting an empty form must show the prompt, not send a request.
        rule.onNodeWithText("登录").performClick()
        rule.onNodeWithText("请输入手机号和密码").assertIsDisplayed()
        rule.logIn(USER, "wrong")
        rule.waitText("账号或密码错误")
        rule.logIn(USER, "user123", toggleRemember = true)
        rule.waitText("切换")
        rule.onNodeWithText(USER).assertIsDisplayed()
        rule.onNodeWithContentDescription("管理").assertDoesNotExist()
        assertEquals(USER, UserPrefs.getPhone(ctx))
        assertEquals("user123", UserPrefs.getPassword(ctx))
        // The raw preference value must differ from the password, so UserPrefs must not store it
        // as plain text.
        assertNotEquals("user123", ctx.getSharedPreferences("user_prefs", 0).getString("password", ""))
    }

    @Test
    fun autoLoginAtStartUnlessGuestChosen() {
        rule.logIn(USER, "user123", toggleRemember = true)
        rule.waitText("切换")
        // 切换 returns to the login screen, where guest mode can be chosen.
        rule.onNodeWithText("切换").performClick()
        rule.onNodeWithText("游客浏览").performClick()
        rule.waitText("游客")
        // guest mode chosen: the next start stays on the login screen (phone and password filled in)
        restartApp(rule.activityRule.scenario).use { second ->
            rule.waitText("账号登录")
            // The saved phone is filled into the form, although auto-login was skipped.
            rule.onNodeWithText(USER).assertIsDisplayed()
            rule.onNodeWithText("登录").performClick()
            rule.waitText("切换")
            // the session dies on the server: the whoami probe fails, the remembered password logs in
            otherDeviceLogsIn(USER, "user123")
            restartApp(second).use {
                rule.waitText("切换")
                rule.onNodeWithText(USER).assertIsDisplayed()
            }
        }
    }

    @Test
    fun guestMode() {
        rule.onNodeWithText("游客浏览").performClick()
        rule.waitText("游客")
        rule.onNodeWithText("登录").performClick()
        rule.waitText("账号登录")
    }

    @Test
    fun switchAccount() {
        rule.logIn(USER, "user123", toggleRemember = true)
        rule.waitText("切换")
        rule.onNodeWithText("切换").performClick()
        // The box was left ticked by the first login, so this click unticks it.
        rule.logIn(ADMIN, "admin123", toggleRemember = true)   // unticks 记住密码
        rule.waitText("切换")
        rule.onNodeWithText(ADMIN).assertIsDisplayed()
        rule.onNodeWithContentDescription("管理").assertIsDisplayed()
        assertEquals(ADMIN, ApiClient.currentUser)
        assertFalse(UserPrefs.isRemembered(ctx))
        // Unticking clears the saved phone as well as the remembered flag.
        assertEquals("", UserPrefs.getPhone(ctx))
    }
}
