// Stand-in for the app's backend server (ApiClient's PRIMARY_BASE / BACKUP_BASE) and, on the same port, for the
// public quote feed (see QuoteFeed.kt). Serves only what ApiClient's running members send: sign-in with a session
// cookie, users, bans, licence codes, admin rights, and the day data (DayData.kt). Test code; binds 127.0.0.1 only.
// Plain HTTP/1.1 on a ServerSocket, one request per connection: com.sun.net.httpserver would send the header as
// "Set-cookie", which the app's conn.headerFields["Set-Cookie"] (a case-sensitive map on the JVM) never finds.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.Charset
import java.time.LocalDate
import java.util.UUID

object StubServer {
    private const val COOKIE = "sid"
    private const val MAX_FAILS = 5              // 连续输错密码次数 → 封禁
    private const val BAN_MS = 30 * 60_000L

    class User(val phone: String, var password: String, var expiry: String, var views: List<String>?, val admin: Boolean)
    class License(var token: String, val phone: String, var label: String, var active: Boolean, var expiresAt: String, var requestCount: Int)
    private class Req(val method: String, val path: String, val q: Map<String, String>, val body: String, val sid: String?) {
        fun json() = if (body.isBlank()) JSONObject() else JSONObject(body)
    }
    private class Res(val code: Int, val body: ByteArray, val type: String = "application/json", val cookie: String? = null)

    private val servers = ArrayList<ServerSocket>()
    // A listener closed while its thread waits in accept() keeps the port until that thread has left accept():
    // close() joins it, so the port can be bound again at once (the next test's start()).
    private val acceptors = HashMap<ServerSocket, Thread>()
    internal var dir = File("stubs/data")
    private val users = LinkedHashMap<String, User>()
    private val licenses = ArrayList<License>()
    private val sessions = HashMap<String, String>()     // sid → phone
    private val bans = HashMap<String, Long>()           // phone → 封禁截止 (ms)
    private val fails = HashMap<String, Int>()

    /** Starts with fresh state from the data files; returns the base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        stop()
        dir = File(System.getProperty("stubs.dir") ?: "stubs/data")
        users.clear(); licenses.clear(); sessions.clear(); bans.clear(); fails.clear()
        val ua = JSONArray(Days.read("users.json"))
        for (i in 0 until ua.length()) {
            val o = ua.getJSONObject(i)
            users[o.getString("phone")] = User(o.getString("phone"), o.getString("password"), o.optString("expiry"), strings(o.optJSONArray("views")), o.optBoolean("admin"))
        }
        val la = JSONArray(Days.read("licenses.json"))
        for (i in 0 until la.length()) {
            val o = la.getJSONObject(i)
            licenses += License(o.getString("token"), o.getString("phone"), o.optString("label"), o.optBoolean("is_active", true), o.optString("expires_at", "0"), o.optInt("request_count"))
        }
        UpdateManifest.newKey()
        return listen(port)
    }

    /** Serves the same state on one more port (the app's backup base); returns its base URL. */
    @Synchronized
    fun listen(port: Int): String {
        val s = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        servers += s
        acceptors[s] = Thread {
            while (!s.isClosed) {
                val c = try { s.accept() } catch (_: Exception) { break }
                Thread { c.use { handle(it) } }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true; name = "stub-server" }.also { it.start() }
        return "http://127.0.0.1:${s.localPort}"
    }

    /** Closes the listener on [port] alone (a base going down); the state stays. */
    @Synchronized
    fun close(port: Int) {
        servers.filter { it.localPort == port }.forEach { it.close(); acceptors.remove(it)?.join(); servers.remove(it) }
    }

    @Synchronized
    fun stop() {
        servers.forEach { it.close(); acceptors.remove(it)?.join() }
        servers.clear()
    }

    private fun handle(sock: Socket) {
        val res = try {
            val r = request(sock.getInputStream()) ?: return
            synchronized(this) { route(r) }
        } catch (e: Exception) {
            json(500, err(e.toString()))
        }
        val reason = mapOf(200 to "OK", 401 to "Unauthorized", 403 to "Forbidden", 404 to "Not Found")[res.code] ?: "Error"
        val head = StringBuilder("HTTP/1.1 ${res.code} $reason\r\nContent-Type: ${res.type}\r\nContent-Length: ${res.body.size}\r\n")
        res.cookie?.let { head.append("Set-Cookie: ").append(it).append("\r\n") }
        head.append("Connection: close\r\n\r\n")
        sock.getOutputStream().apply { write(head.toString().toByteArray(Charsets.US_ASCII)); write(res.body); flush() }
    }

    private fun request(inp: InputStream): Req? {
        fun line(): String? {
            val b = ByteArrayOutputStream()
            while (true) {
                val c = inp.read()
                if (c < 0) return if (b.size() == 0) null else b.toString("ISO-8859-1")
                if (c == '\n'.code) return b.toString("ISO-8859-1").trimEnd('\r')
                b.write(c)
            }
        }
        val start = line()?.split(" ") ?: return null
        if (start.size < 2) return null
        val headers = HashMap<String, String>()
        while (true) {
            val h = line() ?: break
            if (h.isEmpty()) break
            headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':').trim()
        }
        // The body length comes only from Content-Length, and a missing or non-numeric value gives
        // an empty body. A request sent with chunked transfer encoding, which an HTTP/1.1 server
        // must accept, therefore arrives here with an empty body.
        val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0)
        var n = 0
        while (n < body.size) { val k = inp.read(body, n, body.size - n); if (k < 0) break; n += k }
        val uri = URI(start[1])
        val q = (uri.rawQuery ?: "").split("&").filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val sid = (headers["cookie"] ?: "").split(";").map { it.trim() }.firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
        // 请求体按 JVM 默认字符集解码：App 的 OutputStreamWriter 就是按它编码的
        return Req(start[0], uri.rawPath, q, String(body, Charset.defaultCharset()), sid)
    }

    private fun route(r: Req): Res {
        // Each quote line from QuoteFeed holds six fields, from name to low. The public feed's
        // lines go on past low with bid, ask, volume, amount, order-book levels, date and time.
        if (r.method == "GET" && r.path.startsWith("/list=")) return Res(200, QuoteFeed.answer(r.path.removePrefix("/list=")), "application/javascript; charset=GBK")
        // 有效会话：cookie 对得上、账号仍在且未到期
        val who = r.sid?.let { sessions[it] }?.let { users[it] }?.takeIf { !expired(it.expiry) }
        val stale = r.sid != null && who == null        // 带了 cookie 但会话已失效（被顶号/到期/删号）
        if (who != null) licenses.filter { it.phone == who.phone && it.active && !expired(it.expiresAt) }.forEach { it.requestCount++ }
        val date = Days.norm(r.q["date"] ?: "")
        return when ("${r.method} ${r.path}") {
            "POST /api/login" -> login(r.json())
            "GET /api/views" -> ok(Days.viewList())
            "GET /api/whoami" -> if (who == null) unauthorized()
                else ok(JSONObject().put("user", who.phone).put("is_admin", who.admin).put("views", JSONArray(who.views.orEmpty())))
            "GET /api/data/auction" -> if (stale) unauthorized() else ok(Days.auction(date))
            "GET /api/chart" -> if (stale) unauthorized() else ok(Days.charts(date, r.q["codes"] ?: "*", r.q["call"] == "1"))
            "POST /api/liveboard" -> if (stale) unauthorized() else ok(Days.liveboard(r.json().optString("date")))
            "POST /api/data/hongxing" -> board(who, r.json(), false)
            // 会话失效时与 /api/data/hongxing 一样以 JSON 答 not_logged_in（App 读响应体，不读状态码）
            "POST /api/query/ranked" -> board(who, r.json(), true)
            "GET /api/activation/status" -> ok(JSONObject().put("in_trading_window", if (Days.isTradingDay(Days.today())) "是" else "否"))
            "GET /api/date_info" -> ok(JSONObject().put("date", Days.today()).put("is_trading_day", Days.isTradingDay(Days.today()))
                .put("last_trading_day", Days.lastTradingDay(Days.today())))
            "GET /api/app-version.json" -> ok(UpdateManifest.signed())
            else -> if (r.path.startsWith("/api/user/") || r.path.startsWith("/api/admin/")) admin(r, who) else json(404, err("not found"))
        }
    }

    private fun login(b: JSONObject): Res {
        val phone = b.optString("phone")
        val u = users[phone]
        val until = bans[phone] ?: 0L
        if (until > System.currentTimeMillis()) return ok(err("账号已封禁，${remainMin(until)}分钟后再试"))
        if (u == null || u.password != b.optString("password")) {
            if (u != null) {
                val n = (fails[phone] ?: 0) + 1
                if (n >= MAX_FAILS) { bans[phone] = System.currentTimeMillis() + BAN_MS; fails.remove(phone) } else fails[phone] = n
            }
            return ok(err("账号或密码错误"))
        }
        if (expired(u.expiry)) return ok(err("账号已到期"))
        fails.remove(phone)
        sessions.values.removeAll { it == phone }          // 同号新登录顶掉旧会话
        val sid = UUID.randomUUID().toString().replace("-", "")
        sessions[sid] = phone
        val body = JSONObject().put("user", phone).put("is_admin", u.admin)
        return Res(200, bytes(body.toString()), cookie = "$COOKIE=$sid; Path=/; HttpOnly")
    }

    /** 视图榜：受限视图需登录且有权限（管理员 / 已授权 / 开放视图） */
    private fun board(who: User?, b: JSONObject, ranked: Boolean): Res {
        val kind = b.optString("kind")
        val v = Days.view(kind) ?: return ok(err("unknown kind: $kind"))
        if (v.optBoolean("gated") && who == null) return ok(err("not_logged_in"))
        val allowed = !v.optBoolean("gated") || who!!.admin || v.optBoolean("open") || kind in who.views.orEmpty()
        if (!allowed) return ok(if (ranked) JSONObject().put("ranked", 0) else err("未开通「${v.optString("label")}」权限"))
        return ok(Days.viewTable(b.optString("date"), v, ranked))
    }

    private fun admin(r: Req, who: User?): Res {
        if (who == null) return unauthorized()
        if (!who.admin) return json(403, err("需要管理员权限"))
        val now = System.currentTimeMillis()
        bans.values.removeAll { it <= now }
        return when ("${r.method} ${r.path}") {
            "GET /api/user/list" -> ok(JSONArray(users.values.map { u ->
                JSONObject().put("phone", u.phone).put("password", u.password).put("expiry", u.expiry)
                    .put("banned", u.phone in bans).put("banRemainMin", bans[u.phone]?.let { remainMin(it) } ?: 0)
                    .put("views", JSONArray(u.views.orEmpty())).put("viewsSet", u.views != null)
            }))
            "POST /api/user/add" -> {
                val b = r.json()
                val phone = b.optString("phone")
                val password = b.optString("password")
                if (phone.isBlank() || password.isBlank()) return ok(err("手机号和密码不能为空"))
                if (phone in users) return ok(err("用户已存在"))
                val expiry = b.optString("expiry")
                users[phone] = User(phone, password, expiry, strings(b.optJSONArray("views")), false)
                val lic = newLicense(phone, "", expiry)
                ok(JSONObject().put("phone", phone).put("password", password).put("expiry", expiry).put("token", lic.token))
            }
            "PUT /api/user/update" -> {
                val b = r.json()
                val u = users[b.optString("phone")] ?: return json(404, err("用户不存在"))
                b.optString("password").takeIf { it.isNotEmpty() }?.let { u.password = it }
                if (b.has("expiry")) u.expiry = b.optString("expiry")
                if (b.has("views")) u.views = strings(b.optJSONArray("views"))
                ok(JSONObject().put("ok", true))
            }
            "DELETE /api/user/delete" -> {
                val phone = r.q["phone"] ?: ""
                users.remove(phone) ?: return json(404, err("用户不存在"))
                sessions.values.removeAll { it == phone }; bans.remove(phone); fails.remove(phone)
                licenses.removeAll { it.phone == phone }
                ok(JSONObject().put("ok", true))
            }
            "GET /api/admin/bans" -> ok(JSONArray(bans.map { (p, t) -> JSONObject().put("phone", p).put("remain_min", remainMin(t)) }))
            "POST /api/admin/unban" -> {
                val phone = r.json().optString("phone")
                bans.remove(phone); fails.remove(phone)
                ok(JSONObject().put("ok", true))
            }
            "GET /api/admin/licenses" -> ok(JSONArray(licenses.map { lic(it) }))
            "GET /api/admin/license" -> licenses.lastOrNull { it.phone == r.q["phone"] }?.let { ok(lic(it)) } ?: json(404, err("未找到授权码"))
            "POST /api/admin/license" -> {
                val b = r.json()
                if (b.optString("phone") !in users) return ok(err("用户不存在"))
                ok(JSONObject().put("token", newLicense(b.optString("phone"), b.optString("label"), b.optString("expiry")).token))
            }
            "POST /api/admin/license/reset" -> {
                val phone = r.q["phone"] ?: ""
                if (phone !in users) return ok(err("用户不存在"))
                val l = licenses.lastOrNull { it.phone == phone } ?: newLicense(phone, "", "")
                l.token = token(); l.active = true; l.requestCount = 0
                r.q["label"]?.let { l.label = it }
                r.q["expiry"]?.let { l.expiresAt = it }
                ok(JSONObject().put("token", l.token))
            }
            "POST /api/admin/license/toggle" -> {
                val l = licenses.firstOrNull { it.token == r.json().optString("token") } ?: return json(404, err("授权码不存在"))
                l.active = !l.active
                ok(lic(l))
            }
            "DELETE /api/admin/license/delete" -> {
                if (!licenses.removeAll { it.token == r.q["token"] }) return json(404, err("授权码不存在"))
                ok(JSONObject().put("ok", true))
            }
            else -> json(404, err("not found"))
        }
    }

    private fun newLicense(phone: String, label: String, expiry: String) =
        License(token(), phone, label, true, expiry.ifEmpty { "0" }, 0).also { licenses += it }

    private fun lic(l: License) = JSONObject().put("token", l.token).put("phone", l.phone).put("label", l.label)
        .put("is_active", l.active).put("expires_at", l.expiresAt).put("request_count", l.requestCount)

    /** 到期日（YYYY-MM-DD）已过；空或 "0" 为永久 */
    private fun expired(expiry: String) = expiry.isNotEmpty() && expiry != "0" &&
        runCatching { LocalDate.parse(expiry.take(10)).isBefore(LocalDate.now()) }.getOrDefault(false)

    private fun remainMin(until: Long) = ((until - System.currentTimeMillis() + 59_999) / 60_000).toInt()
    private fun token() = UUID.randomUUID().toString().replace("-", "").take(16)
    private fun strings(a: JSONArray?) = a?.let { (0 until it.length()).map { i -> it.getString(i) } }
    private fun err(msg: String) = JSONObject().put("error", true).put("message", msg)
    private fun unauthorized() = json(401, err("not_logged_in"))
    private fun ok(body: Any) = json(200, body)
    private fun json(code: Int, body: Any) = Res(code, bytes(body.toString()), "application/json; charset=utf-8")

    /** 非 ASCII 转成 \\uXXXX：App 按 JVM 默认字符集读响应，这样与字符集无关 */
    private fun bytes(s: String): ByteArray {
        val sb = StringBuilder(s.length)
        for (c in s) if (c.code < 0x80) sb.append(c) else sb.append(String.format("\\u%04x", c.code))
        return sb.toString().toByteArray(Charsets.US_ASCII)
    }
}
