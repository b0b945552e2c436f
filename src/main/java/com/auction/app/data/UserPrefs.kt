/*
 * Stores login, session and notification settings in one private SharedPreferences file,
 * encrypting the password and session cookie before they are written. Writes go through encrypt,
 * which tries an AES-GCM key held in the Android Keystore and falls back to an AES/ECB key derived
 * from the device's ANDROID_ID. Reads go through decrypt, which picks the scheme by the "g1:"
 * prefix, and getPassword and getSession write older-form values back in the new form. The alert
 * helpers keep a per-day set of already-notified keys, and the remaining accessors store plain
 * flags and numbers.
 */
package com.auction.app.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object UserPrefs {
    private const val FILE = "user_prefs"
    private const val KEY_REMEMBER = "remember"
    private const val KEY_PHONE    = "phone"
    private const val KEY_PASSWORD  = "password"
    private const val KEY_SESSION   = "session_cookie"

    /**
     * Marks values written by encryptGcm; decrypt uses it to choose the scheme, and the getters
     * use its absence to trigger re-encryption.
     */
    private const val GCM_PREFIX = "g1:"
    /**
     * keystoreKey reuses the key stored under this alias, so changing it makes values already
     * written with the old key undecryptable, and decrypt then returns empty.
     */
    private const val KS_ALIAS = "auction_prefs_key_v1"

    private fun getLegacyKey(ctx: Context): String {
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "default_key"
        // Always yields exactly 16 characters, giving a 128-bit AES key: an 8-character id
        // "1234abcd" becomes "1234abcd00000000", and a longer id is cut to its first 16.
        return androidId.take(16).padEnd(16, '0')
    }

    private fun keystoreKey(): SecretKey {
        // load(null) must run before the AndroidKeyStore can be queried.
        val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val entry = ks.getEntry(KS_ALIAS, null) as? java.security.KeyStore.SecretKeyEntry
        // Returning the existing key means every call after the first uses the same key;
        // generating a new one would leave earlier ciphertexts unreadable.
        if (entry != null) return entry.secretKey

        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // The key is limited to GCM without padding, matching the "AES/GCM/NoPadding"
        // transformation in encryptGcm and decrypt.
        val spec = KeyGenParameterSpec.Builder(
            KS_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGen.init(spec)
        return keyGen.generateKey()
    }

    private fun encryptGcm(ctx: Context, plain: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates a fresh one, which is read back below and must
        // be stored with the ciphertext because decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, keystoreKey())
        val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val iv = cipher.iv
        val ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP)
        val ctB64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        // The result has the form "g1:<iv base64>.<ciphertext base64>", where the ciphertext
        // carries the GCM tag; NO_WRAP keeps it on one line, and the Base64 alphabet has no '.',
        // so decrypt can split on the first dot.
        return GCM_PREFIX + ivB64 + "." + ctB64
    }

    private fun encryptLegacy(ctx: Context, plain: String): String {
        val keyBytes = getLegacyKey(ctx).toByteArray(Charsets.UTF_8)
        val skey = SecretKeySpec(keyBytes, "AES")
        // Key derivation and transformation must match decryptLegacy for stored legacy values to
        // read back.
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, skey)
        return Base64.encodeToString(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    private fun decryptLegacy(ctx: Context, encoded: String): String {
        val keyBytes = getLegacyKey(ctx).toByteArray(Charsets.UTF_8)
        val skey = SecretKeySpec(keyBytes, "AES")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, skey)
        return String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), Charsets.UTF_8)
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Every exception is caught here, so callers never see one from encryption.
     */
    private fun encrypt(ctx: Context, plain: String): String {
        return try {
            encryptGcm(ctx, plain)
        } catch (_: Exception) {
            // На некоторых устройствах можно не иметь доступа к Keystore.
            // Для совместимости сохраняем данные в старом виде.
            try { encryptLegacy(ctx, plain) } catch (_: Exception) { plain }
        }
    }

    private fun decrypt(ctx: Context, stored: String): String {
        // Empty input is returned unchanged without touching any cipher.
        if (stored.isEmpty()) return stored

        if (stored.startsWith(GCM_PREFIX)) {
            return try {
                val rest = stored.substring(GCM_PREFIX.length)
                val parts = rest.split(".", limit = 2)
                // A prefixed value without a dot reads as empty rather than being retried as
                // legacy.
                if (parts.size != 2) return ""
                val iv = Base64.decode(parts[0], Base64.NO_WRAP)
                val ct = Base64.decode(parts[1], Base64.NO_WRAP)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // A wrong key, a wrong IV or altered ciphertext makes doFinal throw, and the catch
                // turns that into "".
                val spec = GCMParameterSpec(128, iv)
                cipher.init(Cipher.DECRYPT_MODE, keystoreKey(), spec)
                String(cipher.doFinal(ct), Charsets.UTF_8)
            } catch (_: Exception) {
                ""
            }
        }

        // legacy (ECB)
        return try {
            // Anything without the prefix is treated as the ECB form; if that fails, for example
            // on bad padding or a changed ANDROID_ID, the result is empty.
            decryptLegacy(ctx, stored)
        } catch (_: Exception) {
            ""
        }
    }

    fun save(ctx: Context, phone: String, password: String, remember: Boolean) {
        prefs(ctx).edit().apply {
            putBoolean(KEY_REMEMBER, remember)
            // When remember is false, the phone and password are removed, while the flag itself is
            // still written as false.
            if (remember) {
                putString(KEY_PHONE, phone)
                putString(KEY_PASSWORD, encrypt(ctx, password))
            } else {
                remove(KEY_PHONE)
                remove(KEY_PASSWORD)
            }
            // Inside the apply block this call resolves to Editor.apply(), which commits all puts
            // and removes asynchronously; without it the edits are dropped.
            apply()
        }
    }

    fun getPhone(ctx: Context): String =
        prefs(ctx).getString(KEY_PHONE, "") ?: ""

    fun getPassword(ctx: Context): String {
        val stored = prefs(ctx).getString(KEY_PASSWORD, "") ?: ""
        // A missing or empty value returns early, so the Keystore is not accessed.
        if (stored.isEmpty()) return ""

        val decrypted = decrypt(ctx, stored)

        // Мягкая миграция со старого формата (ECB/android_id) на GCM/Keystore.
        // Если пароль был сохранён старым ключом и дешифровался, то сохраняем его сразу в новом формате.
        if (!stored.startsWith(GCM_PREFIX) && decrypted.isNotEmpty()) {
            try {
                // If the Keystore is still unavailable, encrypt writes the legacy form again, so
                // this rewrite repeats on every read; failures are ignored and the decrypted
                // password is still returned.
                prefs(ctx).edit().putString(KEY_PASSWORD, encrypt(ctx, decrypted)).apply()
            } catch (_: Exception) {
            }
        }

        return decrypted
    }

    fun isRemembered(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_REMEMBER, false)

    fun saveSession(ctx: Context, cookie: String) {
        // Blank cookies are ignored and leave any earlier session in place; clearSession is the
        // way to remove it.
        if (cookie.isBlank()) return
        prefs(ctx).edit().putString(KEY_SESSION, encrypt(ctx, cookie)).apply()
    }

    fun getSession(ctx: Context): String {
        val stored = prefs(ctx).getString(KEY_SESSION, "") ?: ""
        if (stored.isEmpty()) return ""

        // An undecryptable value yields "" but stays stored.
        val decrypted = decrypt(ctx, stored)

        // Мягкая миграция сессии так же, как и пароль.
        if (!stored.startsWith(GCM_PREFIX) && decrypted.isNotEmpty()) {
            try {
                prefs(ctx).edit().putString(KEY_SESSION, encrypt(ctx, decrypted)).apply()
            } catch (_: Exception) {
            }
        }

        return decrypted
    }

    fun clearSession(ctx: Context) {
        prefs(ctx).edit().remove(KEY_SESSION).apply()
    }

    // ── Оповещения ──

    private const val KEY_ALERT_ON = "alert_enabled"
    private const val KEY_ALERT_DAY = "alert_day"
    private const val KEY_ALERT_KEYS = "alert_keys"
    /**
     * isAutoLoginAllowed defaults to true when the key was never written, while the alert flag
     * defaults to false.
     */
    private const val KEY_AUTO_LOGIN = "auto_login_allowed"

    /** Включены ли оповещения */
    fun isAlertEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_ALERT_ON, false)

    fun setAlertEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_ALERT_ON, on).apply()
    }

    /** Разрешён ли авто-вход (по умолчанию разрешён) */
    fun isAutoLoginAllowed(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_AUTO_LOGIN, true)

    fun setAutoLoginAllowed(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_AUTO_LOGIN, on).apply()
    }

    /** Ключи, о которых уже уведомили за указанный день */
    fun notifiedKeys(ctx: Context, day: String): Set<String> {
        val p = prefs(ctx)
        // Keys count only for the stored day: with day "A" and keys "x,y" stored, asking for "A"
        // gives {x, y} and asking for "B" gives an empty set.
        if (p.getString(KEY_ALERT_DAY, "") != day) return emptySet()
        // The set is stored as one comma-joined string, so keys must not contain commas; empty
        // pieces, such as those from "", are filtered out.
        return (p.getString(KEY_ALERT_KEYS, "") ?: "")
            .split(",").filter { it.isNotEmpty() }.toSet()
    }

    /** Сохранить ключ как уведомлённый (сбрасывает набор при смене дня) */
    fun markNotified(ctx: Context, day: String, key: String) {
        val p = prefs(ctx)
        // A day change discards the old set, so markNotified("B", "z") after the example above
        // stores day "B" with keys "z".
        val base = if (p.getString(KEY_ALERT_DAY, "") == day)
            (p.getString(KEY_ALERT_KEYS, "") ?: "")
                .split(",").filter { it.isNotEmpty() }.toMutableSet()
        else mutableSetOf()
        // A key that was already notified returns here without any write.
        if (!base.add(key)) return
        // Day and keys are written in one edit so they stay in step.
        p.edit().putString(KEY_ALERT_DAY, day).putString(KEY_ALERT_KEYS, base.joinToString(",")).apply()
    }
    /**
     * updateShownCode returns 0 until setUpdateShownCode has stored a code.
     */
    private const val KEY_UPDATE_SHOWN = "update_shown_code"
    /**
     * batteryAskedAt returns 0L until setBatteryAskedAt has stored a value.
     */
    private const val KEY_BATT_ASKED = "battery_asked_at"

    /** Код версии, для которой обновление уже было показано */
    fun updateShownCode(ctx: Context): Int =
        prefs(ctx).getInt(KEY_UPDATE_SHOWN, 0)

    fun setUpdateShownCode(ctx: Context, code: Int) {
        prefs(ctx).edit().putInt(KEY_UPDATE_SHOWN, code).apply()
    }

    /** Когда в последний раз спрашивали про батарею */
    fun batteryAskedAt(ctx: Context): Long =
        prefs(ctx).getLong(KEY_BATT_ASKED, 0L)

    fun setBatteryAskedAt(ctx: Context, ts: Long) {
        prefs(ctx).edit().putLong(KEY_BATT_ASKED, ts).apply()
    }

    // ── Уведомления об обновлении ──

    private const val KEY_UPDATE_NOTIFIED = "update_notified_code"

    /** Код версии, о которой уже уведомили */
    fun updateNotifiedCode(ctx: Context): Int =
        prefs(ctx).getInt(KEY_UPDATE_NOTIFIED, 0)

    /**
     * This is stored under its own key, separate from update_shown_code, so the shown and notified
     * versions are tracked independently.
     */
    fun setUpdateNotifiedCode(ctx: Context, code: Int) {
        prefs(ctx).edit().putInt(KEY_UPDATE_NOTIFIED, code).apply()
    }
}
