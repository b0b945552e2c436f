/*
 * Covers the session cookie and the encrypted user preferences. The first test logs in, checks
 * that the cookie is stored in unreadable form, and clears the client's in-memory cookie. It then
 * restarts the app and expects the saved cookie to be reused, until a login from elsewhere makes
 * the next load fail. The second test writes values with no keystore, then registers a keystore
 * provider. It checks that reads move old values into the g1: form and that damaged values read as
 * empty strings. FakeKeyStore is the keystore that provider serves.
 */
package com.auction.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.auction.app.LoginFlow.USER
import com.auction.app.LoginFlow.logIn
import com.auction.app.LoginFlow.otherDeviceLogsIn
import com.auction.app.LoginFlow.restartApp
import com.auction.app.LoginFlow.waitText
import com.auction.app.data.ApiClient
import com.auction.app.data.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.Collections
import java.util.TimeZone
import javax.crypto.spec.SecretKeySpec

/** The session cookie kept encrypted and restored at start; a rejected session sends the user back to log in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SessionTest {
    /**
     * Shifts the default time zone so the local hour is 12, e.g. UTC 03:xx gives GMT+9, and UTC
     * 23:xx gives GMT-11. Minutes are not adjusted.
     */
    init {
        // local time around noon: past the 9:26 load gate
        val h = (12 - LocalTime.now(ZoneOffset.UTC).hour).let { if (it < -11) it + 24 else it }
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(h)))
        // Started after the zone change, so the server and the app see the same local time.
        TestHost.startStub()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun sessionKeptEncryptedRestoredAndRejected() {
        rule.logIn(USER, "user123", toggleRemember = true)
        rule.waitText("切换")
        val ctx = App.appContext!!
        val cookie = UserPrefs.getSession(ctx)
        assertTrue(cookie.startsWith("sid="))
        // The raw preference must not contain the cookie's value, so it is not stored in plain
        // text.
        assertFalse(ctx.getSharedPreferences("user_prefs", 0).getString("session_cookie", "")!!.contains(cookie.substringAfter('=')))
        // next start, the process's memory gone: App.onCreate restores the cookie and the whoami probe reuses it
        ApiClient::class.java.getDeclaredField("sessionCookie").apply { isAccessible = true }.set(null, null)
        restartApp(rule.activityRule.scenario).use {
            rule.waitText("切换")
            // The same cookie after restart shows the restored session was reused rather than
            // replaced by a new login.
            assertEquals(cookie, UserPrefs.getSession(ctx))
            // the account logs in elsewhere: the next load gets 401 and the app goes back to the login screen
            otherDeviceLogsIn(USER, "user123")
            // The load request is the first to meet the ended session; its 401 must send the app
            // to the login screen.
            rule.onNodeWithText("加载").performClick()
            rule.waitText("账号登录")
            assertTrue(ApiClient.isSessionRejected())
        }
    }

    @Test
    fun userPrefsMigrateLegacyToGcmAndReadUnreadableAsEmpty() {
        val ctx = App.appContext!!
        val p = ctx.getSharedPreferences("user_prefs", 0)
        // no Android keystore under Robolectric: values are stored in the legacy form
        UserPrefs.save(ctx, USER, "user123", true)
        UserPrefs.saveSession(ctx, "sid=abc")
        assertFalse(p.getString("password", "")!!.startsWith("g1:"))
        // Registers a JCA provider under the name AndroidKeyStore, so KeyStore.getInstance with
        // that type builds a FakeKeyStore.
        Security.addProvider(object : Provider("AndroidKeyStore", "1", "keystore stand-in") {
            init { put("KeyStore.AndroidKeyStore", FakeKeyStore::class.java.name) }
        })
        try {
            // with a keystore, reading a legacy value rewrites it in the GCM form
            assertEquals("user123", UserPrefs.getPassword(ctx))
            assertEquals("sid=abc", UserPrefs.getSession(ctx))
            assertTrue(p.getString("password", "")!!.startsWith("g1:"))
            assertTrue(p.getString("session_cookie", "")!!.startsWith("g1:"))
            // The second read decrypts the rewritten value back to the same text.
            assertEquals("user123", UserPrefs.getPassword(ctx))
            assertEquals("sid=abc", UserPrefs.getSession(ctx))
            // Each malformed value, with or without the g1: prefix, must read as an empty string
            // rather than throw.
            for (bad in listOf("g1:AAAA.AAAA", "g1:nodot", "%%%")) {
                p.edit().putString("password", bad).putString("session_cookie", bad).commit()
                assertEquals("", UserPrefs.getPassword(ctx))
                assertEquals("", UserPrefs.getSession(ctx))
            }
        } finally {
            // Removed even on failure, since providers are JVM-wide and later tests expect no
            // keystore.
            Security.removeProvider("AndroidKeyStore")
        }
    }

    /** Android's keystore, which Robolectric lacks: one AES key under any alias. */
    class FakeKeyStore : KeyStoreSpi() {
        /**
         * Every instance builds the same key, so data encrypted through one instance decrypts
         * through another.
         */
        private val key = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")
        /**
         * Returns that one key whatever alias is asked for.
         */
        override fun engineGetEntry(alias: String?, p: KeyStore.ProtectionParameter?) = KeyStore.SecretKeyEntry(key)
        override fun engineGetKey(alias: String?, password: CharArray?) = key
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?) = null
        /**
         * Writes are discarded; lookups keep returning the fixed key.
         */
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = Unit
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = Unit
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = Unit
        override fun engineDeleteEntry(alias: String?) = Unit
        override fun engineAliases() = Collections.emptyEnumeration<String>()
        /**
         * Reports every alias as present.
         */
        override fun engineContainsAlias(alias: String?) = true
        override fun engineSize() = 1
        override fun engineIsKeyEntry(alias: String?) = true
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * KeyStore refuses to work until load has been called; an empty load leaves the store
         * ready at once.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}
