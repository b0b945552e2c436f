/*
 * Connects the app to the auction server over HTTP and holds the login session and route state in
 * one singleton. Each low-level helper (get, getAllowError, postJson, postQuery, putJson,
 * deleteReq) runs inside withFailover, which tries the current base and then retries once on the
 * other base when a connection-level exception occurs, saving the chosen route to preferences. The
 * helpers read Set-Cookie replies through setCookie, which stores or drops the session cookie, and
 * UserPrefs keeps that cookie across restarts once restoreSession and restoreRoute are called at
 * startup. Suspend wrappers move to Dispatchers.IO, call a helper, parse the reply with org.json
 * and return a Result instead of throwing. View metadata starts from a built-in list and is
 * replaced by loadViews, and fetchViewReady and loadLeaderboard use it to choose endpoints and the
 * kind parameter.
 */
package com.auction.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.auction.app.App
import com.auction.app.BuildConfig
import java.io.BufferedReader
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {

    /** 主线路 */
    private val PRIMARY_BASE: String by lazy { System.getProperty("auction.primaryBase") ?: "https://203.0.113.10" }

    /** 备用线路（主线路连接失败时改走这里） */
    private val BACKUP_BASE: String by lazy { System.getProperty("auction.backupBase") ?: "https://backup.example" }

    /**
     * 当前使用线路：false=主线，true=备用。
     * 连接失败时改试另一条线路，成功即切换并记住；走备用超过 RETRY_PRIMARY_MS 后回头试主线。
     */
    @Volatile private var onBackup = false
    /**
     * Wall-clock time when the backup route was last chosen or chosen again; currentBase measures
     * the retry window from here.
     */
    @Volatile private var backupSinceMs = 0L
    /**
     * 300,000 ms, which is five minutes on the backup before the primary is tried again.
     */
    private const val RETRY_PRIMARY_MS = 300_000L

    /**
     * Both bases are lazy, so the system properties are read once on first use; setting them after
     * that point has no effect.
     */
    fun primaryBase(): String = PRIMARY_BASE
    fun backupBase(): String = BACKUP_BASE

    /** 当前线路的基址（反映线路切换） */
    fun currentBase(): String {
        // Example: if the backup was chosen at t=0, calls at t=200,000 ms return the backup and
        // calls at t=300,001 ms return the primary while onBackup is still true; withFailover then
        // either switches back on success or falls over to the backup and restarts the timer.
        if (!onBackup) return PRIMARY_BASE
        // 走备用超过 RETRY_PRIMARY_MS 后回头试主线；此后一次成功立即切回
        return if (System.currentTimeMillis() - backupSinceMs > RETRY_PRIMARY_MS) PRIMARY_BASE else BACKUP_BASE
    }

    // === 线路持久化：被切到备用（或回主）后，重启 App 沿用上次线路，不用每次重新判断 ===
    private const val ROUTE_PREF = "net_route"
    /**
     * The stored int is compared only with 1; any other value restores as the primary.
     */
    private const val ROUTE_KEY = "base_index"   // 0 = 主线 / 1 = 备用
    /**
     * Returns null until App.appContext is set, so saving and restoring the route do nothing that
     * early.
     */
    private fun routePref(): SharedPreferences? = App.appContext?.getSharedPreferences(ROUTE_PREF, Context.MODE_PRIVATE)
    /**
     * apply() writes asynchronously, and any exception is swallowed, so a preferences failure
     * never fails the request that caused the route change.
     */
    private fun persistRoute() {
        try { routePref()?.edit()?.putInt(ROUTE_KEY, if (onBackup) 1 else 0)?.apply() } catch (_: Exception) {}
    }
    /** 恢复上次线路；恢复到备用时重新开始回试主线的计时 */
    fun restoreRoute() {
        try {
            // A missing key or a stored 0 leaves the default primary route. Restoring to the
            // backup restarts the timer, so the primary is retried RETRY_PRIMARY_MS after the
            // restore and not after the original switch.
            if ((routePref()?.getInt(ROUTE_KEY, 0) ?: 0) == 1) {
                onBackup = true
                backupSinceMs = System.currentTimeMillis()
                Log.d(TAG, "恢复上次线路：备用")
            }
        } catch (_: Exception) {}
    }

    /** 连接级异常才触发重试/切线；业务错误（HTTP 状态码，如 401 的 IOException、FileNotFoundException）不动，避免误判 */
    private fun isConnError(e: Throwable): Boolean = when (e) {
        is FileNotFoundException -> false
        is SocketTimeoutException, is ConnectException, is UnknownHostException,
        is NoRouteToHostException, is SocketException, is SSLException,
        is EOFException -> true
        else -> false
    }

    /** 当前线路连接失败 → 改试另一条线路，成功则切换并记住；主线请求成功时切回主线 */
    private inline fun <T> withFailover(call: (String) -> T): T {
        // The base is read once, and the comparisons below use this value rather than calling
        // currentBase again.
        val base = currentBase()
        return try {
            val r = call(base)
            // 回试命中主线 → 切回主线并记住
            if (base == PRIMARY_BASE && onBackup) {
                // A success on the primary while onBackup is still true can only happen after the
                // retry window reopened the primary, so the route returns to the primary and is
                // saved.
                onBackup = false
                persistRoute()
                Log.d(TAG, "主线路恢复，已回切")
            }
            r
        } catch (e: Exception) {
            // Errors that are not connection errors propagate with the route unchanged, for
            // example the FileNotFoundException that HttpURLConnection throws for a 404, or the
            // IOException carrying an HTTP 401 status.
            if (!isConnError(e)) throw e
            // There is exactly one retry on the other base and no loop, so each request makes at
            // most two attempts. The lambda runs again in full, so a POST or PUT body is sent
            // again to the second base.
            val next = if (base == PRIMARY_BASE) BACKUP_BASE else PRIMARY_BASE
            Log.w(TAG, "线路不可达(${e.javaClass.simpleName}) $base → 改试 $next")
            // If the second base also fails, its exception is thrown instead of the first one, and
            // the stored route stays as it was.
            val r = try {
                call(next)
            } catch (e2: Exception) {
                Log.w(TAG, "备用线路同样不可达: ${e2.javaClass.simpleName}")
                throw e2
            }
            // 线路有变化 → 切换并持久化
            val switchToBackup = (next == BACKUP_BASE)
            // The cases work out as follows. If the primary failed and the backup answered while
            // on the primary, the route switches to the backup and the timer starts. If the
            // primary was retried after the window, failed, and the backup answered, onBackup is
            // already true and only the timer restarts. If the backup failed and the primary
            // answered, the route switches to the primary.
            if (switchToBackup != onBackup) {
                onBackup = switchToBackup
                backupSinceMs = System.currentTimeMillis()
                persistRoute()
                Log.w(TAG, if (switchToBackup) "已切换至备用线路" else "已切换至主线路")
            } else if (switchToBackup) {
                backupSinceMs = System.currentTimeMillis()   // 回试主线仍不可达：重新计时，RETRY_PRIMARY_MS 后再试
            }
            r
        }
    }

    private const val TAG = "AuctionAPI"

    /** APK 清单签名密钥 ID */
    private const val APK_MANIFEST_KEY_ID = "m1"
    /** APK 清单 m1 主公钥（SPKI DER 的 Base64）。*/
    private const val APK_MANIFEST_PUBKEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEeR9Db6gi/ncU+FLxyTkH75rdz0HDjls//VNJSeMpqQf8cINQBj1Oo8zR4LymlPuxPRQ8aTD5I1rqYk4g7J/zfw=="

    /** 更新包下载地址的主机白名单 */
    private val ALLOWED_UPDATE_HOSTS = setOf(
        "203.0.113.10",
        "backup.example",
    )
    /**
     * Checked with startsWith on URL.path, so "/static/a.apk" passes and "/staticx" or
     * "/x/static/a.apk" are rejected.
     */
    private const val ALLOWED_UPDATE_PATH_PREFIX = "/static/"

    /**
     * Holds only the "name=value" pair from Set-Cookie and is sent verbatim as the Cookie header
     * by every helper; null means there is no session.
     */
    private var sessionCookie: String? = null
    /**
     * Set from the login reply; logout clears it but dropSession does not.
     */
    internal var isAdmin = false
    /**
     * The phone number from the last successful login; only this module can assign it.
     */
    var currentUser: String = ""
        internal set

    /** 会话被服务端拒绝（401 / 服务端清除 cookie）时置 true */
    @Volatile internal var sessionRejected: Boolean = false

    fun isSessionRejected(): Boolean = sessionRejected

    /**
     * Checks only that a cookie is held; hasSession also requires that the server has not rejected
     * it.
     */
    fun isLoggedIn(): Boolean = sessionCookie != null

    fun isUserAdmin(): Boolean = isAdmin

    /** 处理 Set-Cookie：有效则保存并落盘；服务端要求清除（过期）则作废本地登录态 */
    private fun setCookie(raw: String) {
        // The header is lowercased before matching, so "Max-Age=0" or "EXPIRES=Thu, 01 Jan 1970"
        // also count as expiry; both the zero-padded and unpadded day forms are matched.
        val lower = raw.lowercase()
        val expired = lower.contains("max-age=0") ||
            lower.contains("expires=thu, 01 jan 1970") ||
            lower.contains("expires=thu, 1 jan 1970")
        // Only the first ";"-separated segment is the cookie pair, and attributes such as Path or
        // HttpOnly are dropped. Example: `sid="abc"; Path=/` gives name sid and value abc after
        // the quotes are trimmed.
        val pair = raw.split(";").firstOrNull()?.trim() ?: return
        val eq = pair.indexOf('=')
        // eq > 0 treats a pair with no "=" and a pair that starts with "=" the same way: both get
        // an empty name and end up dropping the session below.
        val name = if (eq > 0) pair.substring(0, eq).trim() else ""
        val value = if (eq > 0) pair.substring(eq + 1).trim().trim('"') else ""
        // A usable pair also clears sessionRejected, so a fresh cookie from any reply revives a
        // rejected session.
        if (!expired && name.isNotEmpty() && value.isNotEmpty()) {
            sessionCookie = "$name=$value"
            sessionRejected = false
            val ctx = App.appContext
            if (ctx != null) {
                try {
                    // A failure to save only logs; the in-memory cookie stays valid for this
                    // process.
                    UserPrefs.saveSession(ctx, "$name=$value")
                } catch (e: Exception) {
                    Log.w(TAG, "cookie 落盘失败: ${e.message}")
                }
            }
            return
        }
        // Reached both for an explicit expiry and for a pair with an empty name or value, such as
        // "sid=".
        Log.w(TAG, "服务端要求清除会话 cookie（被顶号/登出）→ 本地登录态作废")
        dropSession()
    }

    /**
     * Unlike logout, this keeps currentUser, isAdmin and the auto-login permission, so
     * reloginWithSaved can still sign in again afterwards.
     */
    fun dropSession() {
        sessionCookie = null
        sessionRejected = true
        val ctx = App.appContext
        if (ctx != null) {
            try { UserPrefs.clearSession(ctx) } catch (_: Exception) {}
        }
    }

    fun restoreSession(ctx: Context) {
        // A cookie already in memory takes priority over the stored one. A read failure or an
        // empty stored value leaves sessionCookie null, and sessionRejected is not changed here.
        if (sessionCookie != null) return
        var saved = ""
        try { saved = UserPrefs.getSession(ctx) } catch (_: Exception) {}
        if (saved.isNotEmpty()) {
            sessionCookie = saved
            Log.d(TAG, "已恢复持久化登录态")
        }
    }

    /**
     * Requires both a non-empty cookie and no rejection. Gated views in fetchViewReady and
     * loadLeaderboard depend on this value.
     */
    fun hasSession(): Boolean = !sessionCookie.isNullOrEmpty() && !sessionRejected

    /** 用保存的账号密码在后台重新登录；未记住密码或用户已主动登出则跳过 */
    suspend fun reloginWithSaved(ctx: Context): Boolean {
        // There are two gates: remembered credentials, and the auto-login permission that login
        // sets to true and logout sets to false.
        if (!UserPrefs.isRemembered(ctx)) return false
        if (!UserPrefs.isAutoLoginAllowed(ctx)) {
            Log.d(TAG, "用户已主动登出（或游客模式），跳过自救重登")
            return false
        }
        val phone = UserPrefs.getPhone(ctx)
        val password = UserPrefs.getPassword(ctx)
        if (phone.isBlank() || password.isBlank()) return false
        // login switches to Dispatchers.IO itself, so this function can be called from any
        // dispatcher.
        val r = login(phone, password)
        if (r.isSuccess) {
            // setCookie already clears the flag when the login reply carries a usable cookie; this
            // line also clears it when the reply sent none.
            sessionRejected = false
            Log.d(TAG, "后台自救重登成功")
            return true
        }
        Log.w(TAG, "后台自救重登失败: ${r.exceptionOrNull()?.message}")
        return false
    }

    /**
     * The session cookie is not read here; postJson picks it up from the reply headers before this
     * body runs.
     */
    suspend fun login(phone: String, password: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val o = JSONObject(postJson("/api/login", JSONObject().put("phone", phone).put("password", password).toString()))
            // A body with "error": true becomes a failure with the server's message. Network and
            // JSON parse errors are also returned as failures.
            if (o.optBoolean("error", false)) Result.failure(Exception(o.optString("message", "登录失败")))
            else {
                currentUser = phone
                // The Result value is the admin flag, so callers learn admin status from the same
                // call.
                isAdmin = o.optBoolean("is_admin", false)
                // 登录成功后允许自动登录
                App.appContext?.let { try { UserPrefs.setAutoLoginAllowed(it, true) } catch (_: Exception) {} }
                Result.success(isAdmin)
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Clears memory and storage and forbids auto-login. It leaves sessionRejected and the saved
     * route unchanged.
     */
    fun logout() {
        sessionCookie = null
        isAdmin = false
        currentUser = ""
        val ctx = App.appContext
        if (ctx != null) {
            try { UserPrefs.clearSession(ctx) } catch (_: Exception) {}
            try { UserPrefs.setAutoLoginAllowed(ctx, false) } catch (_: Exception) {}
        }
        Log.d(TAG, "logout() 已清除本地登录态")
    }

    suspend fun loadStocks(date: String): Result<List<StockItem>> = withContext(Dispatchers.IO) {
        try {
            val json = get("/api/data/auction?date=$date")
            val arr = JSONArray(json)
            val items = mutableListOf<StockItem>()
            for (i in 0 until arr.length()) {
                val s = arr.getJSONObject(i)
                // The rank is the 1-based array position, so the server's order decides the
                // ranking.
                items.add(parseStockItem(s, i + 1))
            }
            Result.success(items)
        } catch (e: Exception) {
            // get throws an IOException whose message contains the HTTP status. A message
            // containing "401" marks the session rejected. A message longer than 100 characters is
            // cut to its first 30 characters plus "...", so a 150-character message becomes 33
            // characters.
            val msg = e.message ?: ""
            val friendly: String = when {
                msg.contains("401") -> {
                    sessionRejected = true  // 会话过期/受限 → 标记需重新登录
                    "需要登录"
                }
                msg.length > 100 -> msg.take(30) + "..."
                else -> msg
            }
            Result.failure(Exception(friendly))
        }
    }

    /** 实时竞价列表 */
    suspend fun loadRealtimeStocks(): Result<List<StockItem>> = withContext(Dispatchers.IO) {
        // Parses the same way as loadStocks, but errors are returned unchanged and a 401 does not
        // set sessionRejected.
        try {
            val json = get("/api/auction/realtime")
            val arr = JSONArray(json)
            val items = mutableListOf<StockItem>()
            for (i in 0 until arr.length()) {
                items.add(parseStockItem(arr.getJSONObject(i), i + 1))
            }
            Result.success(items)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 批量拉分时走势，返回 代码 -> ChartData */
    suspend fun loadMiniCharts(date: String): Result<Map<String, ChartData>> = withContext(Dispatchers.IO) {
        try {
            val json = get("/api/chart?codes=*&date=$date&min=1&call=1")
            // A missing "data" object gives an empty map rather than a failure; entries whose
            // value is not an object are skipped.
            val root = JSONObject(json).optJSONObject("data") ?: JSONObject()
            val map = mutableMapOf<String, ChartData>()
            for (code in root.keys()) {
                val c = root.optJSONObject(code) ?: continue
                map[code] = parseChartData(c)
            }
            Result.success(map)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun adminListUsers(): Result<List<UserEntry>> = withContext(Dispatchers.IO) {
        try {
            val json = get("/api/user/list")
            val arr = JSONArray(json)
            val list = mutableListOf<UserEntry>()
            for (i in 0 until arr.length()) {
                val u = arr.getJSONObject(i)
                // Empty view ids are dropped; a missing viewsSet defaults to true and a missing
                // banRemainMin defaults to 0.
                list.add(UserEntry(
                    phone = u.optString("phone", ""),
                    password = u.optString("password", ""),
                    expiry = u.optString("expiry", ""),
                    banned = u.optBoolean("banned", false),
                    banRemainMin = u.optInt("banRemainMin", 0),
                    views = u.optJSONArray("views")?.let { a -> (0 until a.length()).map { a.optString(it, "") }.filter { it.isNotEmpty() } } ?: emptyList(),
                    viewsSet = u.optBoolean("viewsSet", true)
                ))
            }
            Result.success(list)
        } catch (e: Exception) { Result.failure(e) }
    }

    data class UserEntry(val phone: String, val password: String, val expiry: String,
                         val banned: Boolean = false, val banRemainMin: Int = 0,
                         val views: List<String> = emptyList(), val viewsSet: Boolean = true)

    /**
     * Each field falls back to the value sent in the request when the reply omits it; token falls
     * back to "".
     */
    data class AddUserResult(val phone: String, val password: String, val expiry: String, val token: String)

    /** 新增用户；expiry 为空不设到期，views 为 null 不设可见视图 */
    suspend fun adminAddUser(phone: String, password: String, expiry: String = "", views: List<String>? = null): Result<AddUserResult> =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().apply {
                    put("phone", phone)
                    put("password", password)
                    // A blank expiry and a null views are left out of the body entirely, while an
                    // empty views list is sent as [].
                    if (expiry.isNotBlank()) put("expiry", expiry)
                    if (views != null) put("views", JSONArray(views))
                }.toString()
                val o = JSONObject(postJson("/api/user/add", body))
                // A reply with "error": true becomes a failure with its message; otherwise the
                // reply fields are copied into AddUserResult.
                if (o.optBoolean("error", false)) Result.failure(Exception(o.optString("message", "add failed")))
                else Result.success(AddUserResult(o.optString("phone", phone), o.optString("password", password),
                    o.optString("expiry", expiry), o.optString("token", "")))
            } catch (e: Exception) { Result.failure(e) }
        }

    /** 封禁中的账号及剩余分钟 */
    data class BanEntry(val phone: String, val remainMin: Int)
    suspend fun adminListBans(): Result<List<BanEntry>> = withContext(Dispatchers.IO) {
        try {
            val json = get("/api/admin/bans")
            val arr = JSONArray(json)
            val list = mutableListOf<BanEntry>()
            for (i in 0 until arr.length()) {
                val b = arr.getJSONObject(i)
                // The reply key is remain_min, unlike the banRemainMin key read by adminListUsers.
                list.add(BanEntry(b.optString("phone", ""), b.optInt("remain_min", 0)))
            }
            Result.success(list)
        } catch (e: Exception) { Result.failure(e) }
    }
    suspend fun adminUnbanUser(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The reply body is not inspected, so success here means only that the request
            // finished without throwing.
            postJson("/api/admin/unban", JSONObject().put("phone", phone).toString())
            Result.success(Unit)
        } catch (e: Exception) { Result.failure(e) }
    }

    /** 修改用户。password / expiry 为 null 不改；views=可见视图ID列表(null不改/空清空) */
    suspend fun adminUpdateUser(phone: String, password: String? = null, expiry: String? = null, views: List<String>? = null): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().apply {
                    put("phone", phone)
                    // A null argument leaves its key out so the server keeps that field; an empty
                    // views list is sent as [] to clear it.
                    if (password != null) put("password", password)
                    if (expiry != null) put("expiry", expiry)
                    if (views != null) put("views", org.json.JSONArray(views))
                }.toString()
                // Goes through putJson, which has a 10-second read timeout and does not read
                // Set-Cookie.
                putJson("/api/user/update", body)
                Result.success(Unit)
            } catch (e: Exception) { Result.failure(e) }
        }

    suspend fun adminDeleteUser(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The phone is URL-encoded because it travels in the query string, and the reply body
            // is not checked.
            deleteReq("/api/user/delete?phone=${java.net.URLEncoder.encode(phone, "UTF-8")}")
            Result.success(Unit)
        } catch (e: Exception) { Result.failure(e) }
    }

    // ----- 授权密钥 -----
    data class LicenseEntry(
        val token: String = "", val phone: String = "", val label: String = "",
        val isActive: Boolean = true, val expiresAt: String = "0", val requestCount: Int = 0
    )

    /**
     * expires_at stays a string whose default is "0"; is_active defaults to true when absent.
     */
    internal fun parseLicenseEntry(o: JSONObject): LicenseEntry = LicenseEntry(
        o.optString("token", ""),
        o.optString("phone", ""),
        o.optString("label", ""),
        o.optBoolean("is_active", true),
        o.optString("expires_at", "0"),
        o.optInt("request_count", 0),
    )

    suspend fun adminShowLicense(phone: String): Result<LicenseEntry> = withContext(Dispatchers.IO) {
        try {
            // Uses getAllowError, so the JSON body of a non-2xx reply is parsed for its error
            // message instead of being thrown as an exception.
            val o = JSONObject(getAllowError("/api/admin/license?phone=${java.net.URLEncoder.encode(phone, "UTF-8")}"))
            if (o.optBoolean("error", false)) Result.failure(Exception(o.optString("message", "not found")))
            else Result.success(parseLicenseEntry(o))
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun adminResetLicense(phone: String, label: String = "", expiry: String = ""): Result<String> = withContext(Dispatchers.IO) {
        try {
            // label and expiry are appended only when not blank, each URL-encoded; postQuery sends
            // no request body.
            var path = "/api/admin/license/reset?phone=${java.net.URLEncoder.encode(phone, "UTF-8")}"
            if (label.isNotBlank()) path += "&label=${java.net.URLEncoder.encode(label, "UTF-8")}"
            if (expiry.isNotBlank()) path += "&expiry=${java.net.URLEncoder.encode(expiry, "UTF-8")}"
            val o = JSONObject(postQuery(path))
            if (o.optBoolean("error", false)) Result.failure(Exception(o.optString("message", "reset failed")))
            else Result.success(o.optString("token", ""))
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun adminListLicenses(): Result<List<LicenseEntry>> = withContext(Dispatchers.IO) {
        try {
            val arr = JSONArray(get("/api/admin/licenses"))
            val entries = mutableListOf<LicenseEntry>()
            for (i in 0 until arr.length()) {
                entries.add(parseLicenseEntry(arr.getJSONObject(i)))
            }
            Result.success(entries)
        } catch (e: Exception) { Result.failure(e) }
    }
    suspend fun adminNewLicense(phone: String, label: String = "", expiry: String = ""): Result<String> = withContext(Dispatchers.IO) {
        try {
            // 请求体键：label / expiry / allow_paths
            val body = JSONObject().apply {
                put("phone", phone); if (label.isNotBlank()) put("label", label)
                if (expiry.isNotBlank()) put("expiry", expiry)
                // allow_paths is always the single entry "api/", whatever the caller passes.
                put("allow_paths", org.json.JSONArray(listOf("api/")))
            }.toString()
            val o = JSONObject(postJson("/api/admin/license", body))
            if (o.optBoolean("error", false)) Result.failure(Exception(o.optString("message", "keygen failed")))
            else Result.success(o.optString("token", ""))
        } catch (e: Exception) { Result.failure(e) }
    }
    suspend fun adminToggleLicense(token: String): Result<Boolean> = withContext(Dispatchers.IO) {
        // The reply is parsed only to confirm it is JSON. The result is true on any success and
        // does not report the new active state.
        try { JSONObject(postJson("/api/admin/license/toggle", JSONObject().put("token", token).toString())); Result.success(true) }
        catch (e: Exception) { Result.failure(e) }
    }
    suspend fun adminDeleteLicense(token: String): Result<Unit> = withContext(Dispatchers.IO) {
        try { deleteReq("/api/admin/license/delete?token=${java.net.URLEncoder.encode(token, "UTF-8")}"); Result.success(Unit) }
        catch (e: Exception) { Result.failure(e) }
    }

    /** 底部导航视图：id、中文标签、后端 API。默认用兜底列表，登录后由 loadViews() 拉服务端列表并 applyViews() 覆盖。*/
    data class ViewEntry(
        val id: String, val label: String, val api: String = "", val gated: Boolean = false,
        val sort: String = "", val win: List<String> = listOf("", ""),
        val fixed: Boolean = false, val open: Boolean = false,
    )
    fun fallbackViews(): List<ViewEntry> = FALLBACK_VIEWS
    /**
     * "main" has an empty api and is handled by special branches in fetchViewReady and
     * loadLeaderboard. Several entries share one api path, and the requests send the entry's id as
     * kind.
     */
    private val FALLBACK_VIEWS = listOf(
        ViewEntry("main", "主力评分", "", sort = "_score"),
        ViewEntry("hongxing", "黄金", "/api/hongxing", true, "评分", listOf("09:25", "09:29:30"), true, false),
        ViewEntry("hufu", "万两", "/api/hongxing", true, "评分", listOf("09:25", "09:29:30"), true, false),
        ViewEntry("yijiner", "一进二", "/api/yijiner", true, "评分", listOf("09:25", "09:29:30"), true, false),
        ViewEntry("weipan", "主板尾盘", "/api/weipan", true, "评分", listOf("14:52", "14:57"), true, true),
        ViewEntry("chuangye", "创业尾盘", "/api/chuangye", true, "评分", listOf("14:53", "14:58"), true, true),
    )
    /** 当前生效的视图列表（id 序即顺序）+查表（登录时被服务端权威列表覆盖）*/
    internal var _viewMeta: Map<String, ViewEntry> = FALLBACK_VIEWS.associateBy { it.id }
    /**
     * View ids in display order; applyViews keeps this in step with _viewMeta.
     */
    private var _viewOrder: List<String> = FALLBACK_VIEWS.map { it.id }

    /** 用服务器权威的 [ViewEntry] 列表取代底部视图（保持服务器顺序）。空列表则保留兜底。*/
    internal fun applyViews(list: List<ViewEntry>) {
        // An empty list, or one whose ids are all blank, keeps the current views. For duplicate
        // ids the last entry's data wins but the first one's position is kept, because re-putting
        // a key in a LinkedHashMap does not change its order.
        if (list.isEmpty()) return
        val m = LinkedHashMap<String, ViewEntry>()
        list.forEach { if (it.id.isNotEmpty()) m[it.id] = it }
        if (m.isEmpty()) return
        _viewMeta = m
        _viewOrder = m.keys.toList()
    }

    data class Whoami(val user: String = "", val isAdmin: Boolean = false, val views: List<String> = emptyList())

    /** 拉服务端视图列表并覆盖本地视图 */
    suspend fun loadViews(): Result<List<ViewEntry>> = withContext(Dispatchers.IO) {
        try {
            val arr = JSONArray(get("/api/views"))
            val list = ArrayList<ViewEntry>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A missing win array defaults to two empty strings, the same as ViewEntry's
                // default.
                val win = o.optJSONArray("win")?.let { w -> (0 until w.length()).map { w.optString(it, "") } } ?: listOf("", "")
                list.add(ViewEntry(o.optString("id", ""), o.optString("label", ""), o.optString("api", ""),
                    o.optBoolean("gated", false), o.optString("sort", ""), win, o.optBoolean("fixed", false), o.optBoolean("open", false)))
            }
            // Local views are replaced before the list is returned, so the new views take effect
            // even if the caller ignores the result.
            applyViews(list)
            Result.success(list)
        } catch (e: Exception) { Result.failure(e) }
    }

    /** 拉 /api/whoami：当前用户、是否管理员、可见视图 */
    suspend fun whoami(): Result<Whoami> = withContext(Dispatchers.IO) {
        try {
            // Only reads; it does not update isAdmin, currentUser or the view tables.
            val o = JSONObject(get("/api/whoami"))
            Result.success(Whoami(o.optString("user", ""), o.optBoolean("is_admin", false),
                o.optJSONArray("views")?.let { w -> (0 until w.length()).map { w.optString(it, "") } } ?: emptyList()))
        } catch (e: Exception) { Result.failure(e) }
    }

    /** 视图就绪状态：ready=已有数据可展示；needLogin=需要登录。网络异常 → failure。 */
    data class ViewReady(val ready: Boolean, val columns: List<String>, val rows: List<List<LbCell>>, val needLogin: Boolean = false)

    suspend fun fetchViewReady(view: String, date: String): Result<ViewReady> = withContext(Dispatchers.IO) {
        try {
            // An unknown view id gives a not-ready result rather than a failure.
            val meta = _viewMeta[view] ?: return@withContext Result.success(ViewReady(false, emptyList(), emptyList()))
            // For "main", a liveboard request that throws or returns invalid JSON is reported as
            // not ready, not as a failure.
            if (view == "main") {
                // 主力评分：按 /api/liveboard 的 _job 信息判断是否为本会话正在计算，未算完视为未就绪
                val lb = runCatching { JSONObject(postJson("/api/liveboard", JSONObject().put("date", date).toString())) }.getOrNull()
                    ?: return@withContext Result.success(ViewReady(false, emptyList(), emptyList()))
                val job = lb.optJSONObject("_job") ?: JSONObject()
                // sid is compared with the whole "name=value" string held in sessionCookie.
                val s = job.optString("sid", "")
                val byAdopt = (job.optString("by", "") == "adopt") || (job.optString("src", "") == "cache")
                // globalReused needs our own sid and reused equal to 1.
                val globalReused = s.isNotEmpty() && s == sessionCookie && (job.optInt("reused", 0) == 1)
                // A row counts as scored when any of these keys holds a non-blank value.
                val scoreKeys = listOf("활", "满", "昨", "竟", "锁", "多", "跳空方向", "VWAP谐波", "xgbScore", "_score")
                fun rowReady(r: JSONObject) = scoreKeys.any { k -> r.optString(k, "").isNotBlank() }
                val lbRows = lb.optJSONArray("rows")
                val rowsReady = (0 until (lbRows?.length() ?: 0)).any { lbRows!!.optJSONObject(it)?.let { r -> rowReady(r) } == true }
                // anyPicks needs at least one row and has_picks true. With no picks, an empty
                // table is already ready.
                val anyPicks = lbRows != null && lbRows.length() > 0 && lb.optBoolean("has_picks", false)
                // Example: sid equals our cookie, reused=0 and no adopt marker gives
                // isOwnComputing true, so not ready. The same sid with reused=1 gives notOthers
                // false, so not ready unless adopted. A different sid with has_picks true and one
                // row whose _score is "3" gives ready.
                val isOwnComputing = !s.isNullOrEmpty() && s == sessionCookie && !globalReused && !byAdopt
                val notOthers = byAdopt || !globalReused
                // 无命中时空表即就绪；有命中才要等分数
                val ready = !isOwnComputing && notOthers && (if (anyPicks) rowsReady else true)
                // Distinct non-empty "by" values become extra columns in first-seen order; the
                // counts serve only as keys.
                val counts = LinkedHashMap<String, Int>()
                (0 until (lbRows?.length() ?: 0)).forEach { i ->
                    lbRows?.optJSONObject(i)?.let { r -> r.optString("by", "").takeIf { it.isNotEmpty() }?.let { b -> counts[b] = (counts[b] ?: 0) + 1 } }
                }
                val dynCols = counts.keys.toList()
                val cols = listOf("代码", "名称") + dynCols + listOf("主力分歧X", "择时加成", "综合详述", "测试版A LGB", "测试版B XGB", "参考分段XGB", "融合模型")
                // Each row has 2 + dynCols.size + 7 cells, matching cols. A null row object
                // becomes empty strings, and the four score cells carry both the formatted text
                // and the raw number, which is 0 when the key is missing.
                val rows = (0 until (lbRows?.length() ?: 0)).map { i ->
                    val r = lbRows!!.optJSONObject(i)
                    listOf(LbCell(r?.optString("code", "") ?: ""), LbCell(r?.optString("name", "") ?: ""),
                        *dynCols.map { LbCell(r?.optString(it, "") ?: "") }.toTypedArray(),
                        LbCell(r?.optString("xphase", "") ?: ""), LbCell(r?.optString("timing", "") ?: ""), LbCell(r?.optString("summary", "") ?: ""),
                        LbCell(fmtNum(r?.optDouble("lgbScore", 0.0) ?: 0.0), r?.optDouble("lgbScore", 0.0)),
                        LbCell(fmtNum(r?.optDouble("xgbAll", 0.0) ?: 0.0), r?.optDouble("xgbAll", 0.0)),
                        LbCell(fmtNum(r?.optDouble("xgbScore", 0.0) ?: 0.0), r?.optDouble("xgbScore", 0.0)),
                        LbCell(fmtNum(r?.optDouble("_score", 0.0) ?: 0.0), r?.optDouble("_score", 0.0)))
                }
                Result.success(ViewReady(ready, cols, rows))
            } else {
                // A gated view without a live session returns needLogin without any network call.
                if (meta.gated && !hasSession()) return@withContext Result.success(ViewReady(false, emptyList(), emptyList(), needLogin = true))
                // The view id is sent as kind; the api path stored in the metadata is not used in
                // this branch.
                val json = JSONObject(postJson("/api/data/hongxing", JSONObject().put("date", date).put("kind", meta.id).toString()))
                if (json.optBoolean("error", false)) {
                    val em = json.optString("message", "")
                    // needLogin is set when the message contains "not_logged_in", "401" or "登录";
                    // any other error is just not ready.
                    val nl = em.contains("not_logged_in") || em.contains("401") || em.contains("登录")
                    return@withContext Result.success(ViewReady(false, emptyList(), emptyList(), needLogin = nl))
                }
                val loading = json.optString("status", "") == "loading"
                val rawCols = json.optJSONArray("columns")
                val columns = (0 until (rawCols?.length() ?: 0)).map { rawCols!!.optString(it, "") }
                val rawRows = json.optJSONArray("rows")
                // Each row is cut or padded to columns.size; a missing row array or cell gives "".
                val rows = (0 until (rawRows?.length() ?: 0)).map { i ->
                    val r = rawRows!!.optJSONArray(i)
                    (0 until (columns.size)).map { j -> LbCell(r?.optString(j, "") ?: "") }
                }
                // Ready needs a status other than "loading" and at least one row.
                Result.success(ViewReady(!loading && rows.isNotEmpty(), columns, rows))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * num holds the parsed value when the text is numeric and is null otherwise.
     */
    data class LbCell(val text: String, val num: Double? = null)
    data class LeaderboardData(val view: String, val columns: List<String> = emptyList(), val rows: List<List<LbCell>> = emptyList(), val label: String = "", val error: String? = null, val needLogin: Boolean = false)

    /** 排行数据（按视图 kind 拉取）；列集与排序以服务端为准，只保证缺值显示为 "-" */
    suspend fun loadLeaderboard(view: String, date: String): Result<LeaderboardData> = withContext(Dispatchers.IO) {
        try {
            // The label falls back to the raw view id when the view is unknown.
            val label = _viewMeta[view]?.label ?: view
            val meta = _viewMeta[view]
            // 主力评分走 /api/liveboard，列结构固定
            if (view == "main") {
                // Unlike fetchViewReady, a failure of this request propagates as a failed Result.
                val json = JSONObject(postJson("/api/liveboard", JSONObject().put("date", date).toString()))
                val rows = json.optJSONArray("rows")
                // With no rows, the error text is "reason", then "error", then "暂无数据", in that
                // order of preference.
                if (rows == null || rows.length() == 0) return@withContext Result.success(LeaderboardData(view, label = label, error = json.optString("reason", json.optString("error", "暂无数据"))))
                val counts = LinkedHashMap<String, Int>()
                // Null row objects are skipped in both the column pass and the row pass, so no
                // blank rows appear.
                for (i in 0 until rows.length()) { val r = rows.optJSONObject(i) ?: continue; r.optString("by", "").takeIf { it.isNotEmpty() }?.let { counts[it] = (counts[it] ?: 0) + 1 } }
                val dynCols = counts.keys.toList()
                val columns = listOf("代码", "名称") + dynCols + listOf("主力分歧X", "择时加成", "综合详述", "测试版A LGB", "测试版B XGB", "参考分段XGB", "融合模型")
                val out = mutableListOf<List<LbCell>>()
                for (i in 0 until rows.length()) {
                    val r = rows.optJSONObject(i) ?: continue
                    out.add(listOf(
                        LbCell(r.optString("code", "")), LbCell(r.optString("name", "")),
                        *dynCols.map { LbCell(r.optString(it, "")) }.toTypedArray(),
                        LbCell(r.optString("xphase", "")), LbCell(r.optString("timing", "")), LbCell(r.optString("summary", "")),
                        LbCell(fmtNum(r.optDouble("lgbScore", 0.0)), r.optDouble("lgbScore", 0.0)),
                        LbCell(fmtNum(r.optDouble("xgbAll", 0.0)), r.optDouble("xgbAll", 0.0)),
                        LbCell(fmtNum(r.optDouble("xgbScore", 0.0)), r.optDouble("xgbScore", 0.0)),
                        LbCell(fmtNum(r.optDouble("_score", 0.0)), r.optDouble("_score", 0.0)),
                    ))
                }
                return@withContext Result.success(LeaderboardData(view, columns, out, label))
            }
            // 已登录的受限视图先取重排结果，未重排则取入库快照
            val ranked = meta != null && meta.gated && hasSession()
            val serverKind = if (meta != null) meta.id else view
            val json = if (ranked) {
                val rjson = JSONObject(postJson("/api/query/ranked", JSONObject().put("date", date).put("kind", serverKind).toString()))
                // ranked=1 in the reply means the ranked data is used; otherwise a second request
                // fetches the stored snapshot, so this path can take two round trips.
                if (rjson.optInt("ranked", 0) == 1) rjson else JSONObject(postJson("/api/data/hongxing", JSONObject().put("date", date).put("kind", serverKind).toString()))
            } else {
                JSONObject(postJson("/api/data/hongxing", JSONObject().put("date", date).put("kind", serverKind).toString()))
            }
            // Server errors come back as LeaderboardData with an error message rather than as a
            // failure; needLogin is set for "not_logged_in" or "401".
            if (json.optBoolean("error", false)) {
                val msg = json.optString("message", "")
                return@withContext Result.success(LeaderboardData(view, label = label, error = msg, needLogin = msg.contains("not_logged_in") || msg.contains("401")))
            }
            val cols = json.optJSONArray("columns")
            val rawCols = (0 until (cols?.length() ?: 0)).map { cols!!.optString(it, "") }
            // 每行补齐/截断到列数，缺值（含 null）用 "-" 占位
            fun cw(r: JSONArray?) = (0 until rawCols.size).map { if (r == null || r.isNull(it)) "-" else r.optString(it, "-") }
            val rowsArr = json.optJSONArray("rows")
            // Entries in rows that are not arrays are dropped.
            val raw = (0 until (rowsArr?.length() ?: 0)).mapNotNull { rowsArr!!.optJSONArray(it) }
            // 仅未重排的非受限视图才在客户端按声明的排序列升序排
            val rows = if (!ranked && meta != null && !meta.gated) {
                // Client-side sorting applies only to known, non-gated views; ranked and gated
                // data keep the server order.
                val declared = meta.sort
                // The declared sort column must match a column name exactly, otherwise idx is -1.
                val idx = rawCols.indexOfFirst { it == declared }
                if (idx >= 0) {
                    // Example: "12.5 %" gives 12.5, while "-", an empty string or text gives 0.0,
                    // so values that cannot be parsed sort together with zeros.
                    fun sv(r: JSONArray?): Double {
                        val s = r?.optString(idx, "")
                        return s?.replace("%", "")?.replace(" ", "")?.toDoubleOrNull() ?: 0.0
                    }
                    // Ascending by value with ties broken by original index, so the order is
                    // stable. For values 3, -1, 3 the result is -1, then the first 3, then the
                    // second 3.
                    raw.withIndex().sortedWith(compareBy<IndexedValue<JSONArray>>({ sv(it.value) }, { it.index }))
                        .map { cw(it.value).map { s -> LbCell(s, s.replace("%", "").replace(" ", "").toDoubleOrNull()) } }
                } else  // 排序列不在返回列里 → 保持服务端顺序
                    raw.map { cw(it).map { s -> LbCell(s, s.replace("%", "").replace(" ", "").toDoubleOrNull()) } }
            } else {
                // The cell text has "%" and spaces removed before parsing num, so "5 %" gets num
                // 5.0 while its text stays "5 %".
                raw.map { cw(it).map { s -> LbCell(s, s.replace("%", "").replace(" ", "").toDoubleOrNull()) } }
            }
            Result.success(LeaderboardData(view, rawCols, rows, label))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 数值格式化：整数不带小数，否则保留两位并去尾零 */
    internal fun fmtNum(v: Double): String = when {
        // Example: 5.0 gives "5" and 3.14159 gives "3.14". 2.50 gives "2.5" after
        // stripTrailingZeros. 1.005 gives "1" because BigDecimal(double) keeps the exact binary
        // value, which is just below 1.005.
        v == v.toLong().toDouble() -> v.toLong().toString()
        else -> BigDecimal(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }

    /** GET 请求，非 2xx 时也返回错误响应体；401 标记会话失效 */
    @Throws(IOException::class)
    internal fun getAllowError(path: String): String = withFailover { base ->
        Log.d(TAG, "GET(err-tolerant) $path @$base")
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.setRequestProperty("User-Agent", "AuctionApp/1.0")
        conn.setRequestProperty("Accept", "application/json")
        sessionCookie?.let { conn.setRequestProperty("Cookie", it) }
        // Reading headerFields sends the request, so the cookie is taken from this reply before
        // the status is checked.
        conn.headerFields["Set-Cookie"]?.firstOrNull()?.let { setCookie(it) }
        val code = conn.responseCode
        // For non-2xx replies the error stream is read; when it is null the input stream is used,
        // which throws for 4xx and 5xx codes.
        val stream: InputStream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
        val text = try {
            BufferedReader(InputStreamReader(stream)).use { it.readText() }
        } finally { conn.disconnect() }
        if (code !in 200..299) {
            Log.w(TAG, "HTTP $code")
        }
        // Only 401 marks the session rejected here; the body is still returned so the caller can
        // parse the error JSON.
        if (code == 401) {
            sessionRejected = true
            Log.w(TAG, "HTTP 401 → 会话已失效（被顶号或未登录）")
        }
        text
    }

    suspend fun getDateInfo(): Result<org.json.JSONObject> = withContext(Dispatchers.IO) {
        // The whole reply object is returned unparsed; any error becomes a failure.
        try { Result.success(JSONObject(get("/api/date_info"))) } catch (e: Exception) { Result.failure(e) }
    }

    // ------------------------------------------------------------------
    // 应用更新：拉签名清单 + m1 验签 → 返回 AppVersion
    // ------------------------------------------------------------------
    data class AppVersion(
        val version: String = "",
        val versionCode: Int = 0,
        val url: String = "",
        val notes: String = "",
        val md5: String = "",
        val sha256: String = "",
        val size: Long = 0,
        val force: Boolean = false,
    )

    internal fun verifyManifestSig(json: JSONObject): Boolean {
        return try {
            // A manifest signed under any other key id is rejected before any cryptographic work.
            if (json.optString("key_id", "") != APK_MANIFEST_KEY_ID) return false
            val sig = json.optString("sig", "")
            if (sig.isEmpty()) return false
            val url = json.optString("url", "")
            // The signed message is seven fields joined by "\n" in fixed order, with missing
            // fields adding "" or "0". notes and force are not part of it, and the signer must
            // print version_code and size as plain decimal numbers.
            val message = listOf(
                json.optString("version", ""),
                json.optInt("version_code", 0).toString(),
                json.optString("md5", ""),
                json.optString("sha256", ""),
                json.optLong("size", 0).toString(),
                url,
                json.optString("published", ""),
            ).joinToString("\n")
            // The constant is Base64 of an X.509 SubjectPublicKeyInfo for an EC key; the signature
            // is Base64-decoded and checked with SHA256withECDSA over the UTF-8 message.
            val der = Base64.decode(APK_MANIFEST_PUBKEY_B64, Base64.NO_WRAP)
            val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
            val sigObj = Signature.getInstance("SHA256withECDSA")
            sigObj.initVerify(pub)
            sigObj.update(message.toByteArray(Charsets.UTF_8))
            sigObj.verify(Base64.decode(sig, Base64.NO_WRAP))
        } catch (e: Exception) {
            Log.w(TAG, "清单签名校验异常: ${e.message}")
            false
        }
    }

    /** URL 白名单校验：仅允许 https、白名单主机、默认端口、/static/ 路径 */
    internal fun sanitizeUpdateUrl(raw: String): String? {
        return try {
            // A relative path is joined to the base of the current route, for example
            // "/static/a.apk" becomes currentBase() + "/static/a.apk".
            val absolute = if (raw.startsWith("http://") || raw.startsWith("https://")) raw
                else currentBase() + raw   // 相对路径跟当前线路走
            val u = URL(absolute)
            if (u.protocol != "https") return null
            if (u.host !in ALLOWED_UPDATE_HOSTS) return null
            // Port -1 means no port in the URL; an explicit 443 is also accepted, and any other
            // port such as 8443 is rejected.
            if (u.port != -1 && u.port != 443) return null
            if (!u.path.startsWith(ALLOWED_UPDATE_PATH_PREFIX)) return null
            // Returns the rebuilt absolute URL, so callers never receive the relative form.
            u.toString()
        } catch (_: Exception) { null }
    }

    suspend fun fetchAppVersion(): Result<AppVersion> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject(get("/api/app-version.json"))
            // The signature is checked before any field is trusted or compared with the installed
            // version.
            if (!verifyManifestSig(json)) {
                return@withContext Result.failure(Exception("签名校验失败"))
            }
            val v = AppVersion(
                version = json.optString("version", ""),
                versionCode = json.optInt("version_code", 0),
                url = json.optString("url", ""),
                notes = json.optString("notes", ""),
                md5 = json.optString("md5", ""),
                sha256 = json.optString("sha256", ""),
                size = json.optLong("size", 0),
                force = json.optBoolean("force", false),
            )
            // A version code not above the installed one returns an empty AppVersion, and callers
            // detect "no update" from its empty version.
            if (v.versionCode <= BuildConfig.VERSION_CODE) {
                return@withContext Result.success(AppVersion())  // 已最新（空 version 即无更新）
            }
            // 下载地址必须在白名单内
            val safeUrl = sanitizeUpdateUrl(v.url)
                ?: return@withContext Result.failure(Exception("下载地址不在白名单"))
            // The URL is replaced by the absolute, checked form; all other fields keep their
            // signed values.
            Result.success(v.copy(url = safeUrl))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Numeric fields default to 0.0 or 0 and text fields to "" when a key is missing, so parsing
     * never fails on absent data.
     */
    internal fun parseStockItem(s: JSONObject, rank: Int): StockItem = StockItem(
        rank = rank,
        code = s.optString("代码", ""),
        name = s.optString("名称", ""),
        auctionChange = s.optDouble("竞价涨幅%", 0.0),
        auctionTurnover = s.optDouble("竞价换手%", 0.0),
        ztBuyAmount = s.optString("涨停买额", ""),
        ztBuyRaw = s.optDouble("_涨停委买额_万", 0.0),
        netAmount = s.optDouble("竞价净额_万", 0.0),
        dongBi = s.optDouble("动比", 0.0),
        realtimeChange = s.optDouble("实时涨幅%", 0.0),
        floatCap = s.optDouble("流通市值_亿", 0.0),
        anomalyRatio = s.optDouble("异动比", 0.0),
        anomalyAmount = s.optDouble("异动金额", 0.0),
        score = s.optString("_score", ""),
        morphType = s.optString("_morph_type", ""),
        morphStars = s.optString("morphStars", ""),
        lianban = s.optString("连板", ""),
        boardStrength = s.optString("板块强度", ""),
        concept = s.optString("概念板块", ""),
        boardZtCount = s.optInt("_竞价涨停板块数", 0),
    )

    internal fun parseChartData(c: JSONObject): ChartData {
        val curve = parseDoubleList(c.optJSONArray("curve"))
        val volume = parseDoubleList(c.optJSONArray("vol"))
        val remainVol = parseDoubleList(c.optJSONArray("remain"))
        val price = parseDoubleList(c.optJSONArray("price"))
        val callAuctionVwap = parseDoubleList(c.optJSONArray("jzzb"))
        val time = parseStringList(c.optJSONArray("time"))
        val preClose = c.optDouble("preClose", 0.0)
        val volColors = parseIntList(c.optJSONArray("volColor"))
        val remainColors = parseIntList(c.optJSONArray("remainColor"))

        // 有昨收和价格时由价格换算涨幅，否则用 curve
        val pctCurve = when {
            // With preClose 10.0 and price 10.5 the change is (10.5 / 10 - 1) * 100 = 5.0%.
            // Without both, the server's curve is used as given.
            preClose > 0 && price.isNotEmpty() -> price.map { (it / preClose - 1) * 100 }
            else -> curve
        }
        // openPrice is the first price point, while biddingChange and jzzb take the last element
        // of their series; ydb is always 0.0.
        return ChartData(
            priceCurve = price,
            changeCurve = pctCurve,
            volBar = volume,
            remainBar = remainVol,
            timeData = time,
            preClose = preClose,
            openPrice = if (price.isNotEmpty()) price[0] else 0.0,
            biddingChange = if (curve.isNotEmpty()) curve.last() else 0.0,
            jzzb = if (callAuctionVwap.isNotEmpty()) callAuctionVwap.last() else 0.0,
            ydb = 0.0,
            volColor = volColors,
            remainColor = remainColors,
        )
    }

    /**
     * Bad elements become 0.0, "" or 0 while keeping their position, so each parsed series stays
     * index-aligned with time.
     */
    private fun parseDoubleList(arr: JSONArray?): List<Double> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { arr.optDouble(it, 0.0) }
    }

    private fun parseStringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { arr.optString(it, "") }
    }

    private fun parseIntList(arr: JSONArray?): List<Int> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { arr.optInt(it, 0) }
    }

    /** 主力评分排行前 n：复用 /api/data/auction（已按 _score 降序），各取分时走势尾值作竞价涨幅 */
    suspend fun fetchMainTop(date: String, n: Int = 5): Result<List<TopPick>> = withContext(Dispatchers.IO) {
        try {
            val arr = JSONArray(get("/api/data/auction?date=$date"))
            val list = ArrayList<TopPick>()
            // n larger than the array length is clamped, so n=5 on a 3-element array yields 3
            // picks.
            val limit = minOf(n, arr.length())
            for (i in 0 until limit) {
                val o = arr.getJSONObject(i)
                val code = o.optString("代码", "")
                val name = o.optString("名称", "")
                // _score arrives as a string, and a non-numeric score becomes 0.0.
                val score = o.optString("_score", "").toDoubleOrNull() ?: 0.0
                var chg = 0.0
                try {
                    // One extra chart request per pick, run one after another; if it fails or has
                    // no curve, chg stays 0.0 and the pick is still added.
                    val curvesJson = get("/api/chart?codes=$code&date=$date&min=1")
                    val curve = JSONObject(curvesJson).optJSONObject("data")?.optJSONObject(code)
                        ?.optJSONArray("curve")
                    if (curve != null && curve.length() > 0) chg = curve.optDouble(curve.length() - 1, 0.0)
                } catch (_: Exception) {}
                list.add(TopPick(code, name, score, chg))
            }
            Result.success(list)
        } catch (e: Exception) { Result.failure(e) }
    }

    /** 交易日判定：in_trading_window=否→非交易日；拉不到保守返回 true */
    suspend fun isTradingDay(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val o = JSONObject(get("/api/activation/status"))
            // Only the exact value "否" means a non-trading day; a missing key defaults to "是",
            // which counts as trading.
            Result.success(o.optString("in_trading_window", "是") != "否")
        } catch (_: Exception) { Result.success(true) }
    }

    @Throws(IOException::class)
    internal fun get(path: String): String = withFailover { base ->
        Log.d(TAG, "GET $path @$base")
        // Connect timeout is 15 s and read timeout 30 s; the cookie is attached only when a
        // session is held.
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.setRequestProperty("User-Agent", "AuctionApp/1.0")
        conn.setRequestProperty("Accept", "application/json")
        sessionCookie?.let { conn.setRequestProperty("Cookie", it) }
        conn.headerFields["Set-Cookie"]?.firstOrNull()?.let { setCookie(it) }
        try {
            // A non-2xx reply throws from inputStream, and withFailover passes it on unchanged
            // because it is not a connection error.
            BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        } finally { conn.disconnect() }
    }

    @Throws(IOException::class)
    internal fun postJson(path: String, jsonBody: String): String = withFailover { base ->
        Log.d(TAG, "POST $path @$base")
        // POST helpers use a 10 s connect timeout and a 30 s read timeout.
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 10000
        conn.readTimeout = 30000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("User-Agent", "AuctionApp/1.0")
        sessionCookie?.let { conn.setRequestProperty("Cookie", it) }
        // The body is written and the stream closed before headerFields completes the exchange and
        // reads any Set-Cookie.
        OutputStreamWriter(conn.outputStream).use { it.write(jsonBody) }
        conn.headerFields["Set-Cookie"]?.firstOrNull()?.let { setCookie(it) }
        try {
            BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        } finally { conn.disconnect() }
    }

    /** 无请求体的 POST（参数在查询串里） */
    @Throws(IOException::class)
    internal fun postQuery(path: String): String = withFailover { base ->
        Log.d(TAG, "POST(query) $path @$base")
        // No body is written; all parameters travel in the path, which callers build already
        // URL-encoded.
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 10000
        conn.readTimeout = 30000
        conn.setRequestProperty("User-Agent", "AuctionApp/1.0")
        sessionCookie?.let { conn.setRequestProperty("Cookie", it) }
        conn.headerFields["Set-Cookie"]?.firstOrNull()?.let { setCookie(it) }
        try {
            BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        } finally { conn.disconnect() }
    }

    @Throws(IOException::class)
    internal fun putJson(path: String, jsonBody: String): String = withFailover { base ->
        Log.d(TAG, "PUT $path @$base")
        // PUT uses 10 s for both timeouts and does not read Set-Cookie, so it never changes the
        // session.
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.doOutput = true
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.setRequestProperty("Content-Type", "application/json")
        sessionCookie?.let { conn.setRequestProperty("Cookie", it) }
        OutputStreamWriter(conn.outputStream).use { it.write(jsonBody) }
        try {
            BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        } finally { conn.disconnect() }
    }

    @Throws(IOException::class)
    internal fun deleteReq(path: String): String = withFailover { base ->
        Log.d(TAG, "DELETE $path @$base")
        // DELETE sends no body and, like PUT, ignores Set-Cookie; the caller puts parameters in
        // the query string.
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = "DELETE"
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        sessionCookie?.let { conn.setRequestProperty("Cookie", it) }
        try {
            BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        } finally { conn.disconnect() }
    }

    /**
     * score is the parsed _score and auctionChange is the last curve value from the chart request,
     * 0.0 when unavailable.
     */
    data class TopPick(val code: String, val name: String, val score: Double, val auctionChange: Double)
}
