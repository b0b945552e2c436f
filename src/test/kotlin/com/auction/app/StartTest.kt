/*
 * Checks under Robolectric that launching MainActivity runs App as the application, that
 * App.appContext matches the activity's application context, that notification channels exist by
 * then, and that the first screen shows the phone, password and login fields.
 */
package com.auction.app

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** App.onCreate, then MainActivity showing the login screen first. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    init { TestHost.startStub() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsLoginScreen() {
        assertTrue(rule.activity.application is App)
        assertEquals(rule.activity.applicationContext, App.appContext)
        val nm = rule.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue("notification channels made at start", nm.notificationChannels.isNotEmpty())
        rule.onNodeWithText("手机号").assertIsDisplayed()
        rule.onNodeWithText("密码").assertIsDisplayed()
        rule.onNodeWithText("登录").assertIsDisplayed()
    }
}
