/*
 * Runs a foreground polling service that, in two daily minute windows on trading days, fetches
 * auction scores and tail-session tables and posts one result notification per kind per day.
 * onStartCommand starts or rebuilds the runLoop coroutine and also launches a one-off update check
 * and an immediate check. Both runLoop and checkOnceNow pass the shared trading-day gate, then run
 * checkAll under checkMutex. Each checker skips keys already marked for the day in UserPrefs and
 * marks a key only after posting. lastTickAt is a heartbeat written by the loop and read by
 * onStartCommand to detect a stalled loop.
 */
package com.auction.app.alert

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import com.auction.app.data.ApiClient
import com.auction.app.data.AppUpdate
import com.auction.app.data.UserPrefs
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 核心的前台常驻轮询服务。
 *
 * ✯ 工作窗口 09:25–09:40 与 14:50–15:15；仅交易日执行（节假日/周末跳过）
 * ✯ 每 15 秒轮询一次（评分窗口内 09:30 后降到 30 秒），
 *   结果就绪后发一条带完整数据的结果通知。
 * ✯ 各类结果按天去重：
 *     score(2001) 竞价评分前5  · weipan1(2002) 尾盘一  · weipan2(2003) 尾盘二  · chuangye(2004) / kzz(2005)
 * ✯ 窗口外待机，临近窗口前 5 分钟起持 WakeLock 等待。
 *
 * 仅当用户开启提醒开关时才生效。
 */
class AlertService : Service() {

    /**
     * SupervisorJob keeps a failure in one launched coroutine (update check, immediate check,
     * loop) from cancelling the others; IO dispatcher because every step is blocking network or
     * prefs work.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The single polling loop; onStartCommand replaces it only when it has finished or its
     * heartbeat is stale.
     */
    private var job: Job? = null
    /**
     * Created lazily by acquireWake and nulled by releaseWake, so a non-null value means a lock
     * was taken since the last release.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    // 防并发：即时检查与后台轮询共用此锁，避免同时拉接口/弹重复通知
    private val checkMutex = Mutex()
    // 交易日闸门：仅在窗口内才查、且一天只查一次，降低接口压力
    private var gateDay = ""
    /**
     * Defaults to true and stays true when the trading-day query fails, so a failed lookup still
     * lets the service monitor.
     */
    private var gateIsTrading = true
    // 限频「登录已失效」提醒
    private var authWarned = false
    /**
     * Wall-clock millis of the last recovery attempt; zero lets the first attempt through
     * immediately.
     */
    private var lastRecoverAt = 0L
    /**
     * Volatile because the loop writes it on an IO thread while onStartCommand reads it on the
     * main thread.
     */
    @Volatile private var lastTickAt = 0L

    /**
     * Called for every start request, so all paths must leave at most one live loop.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent (a sticky restart by the system) has no action and falls through to a
        // normal start.
        if (intent?.action == ACTION_STOP) {
            Log.d(TAG, "收到停止指令")
            // Not sticky, so the system does not recreate a service that was told to stop.
            stopSelf(); return START_NOT_STICKY
        }
        // 用户关掉提醒开关时直接退出
        if (!UserPrefs.isAlertEnabled(this)) {
            Log.d(TAG, "提醒开关已关闭，服务不启动")
            stopSelf(); return START_NOT_STICKY
        }
        // Called before any work because a service started via startForegroundService must enter
        // the foreground promptly.
        startForeground(Notifier.MONITOR_ID, Notifier.buildMonitor(this, "启动中…"))
        // 启动即（重新）排下一个叫醒闹钟
        try {
            // Rescheduling is best effort; a failure is logged and the service still starts.
            AlertReceiver.schedule(this)
        } catch (e: Exception) {
            Log.w(TAG, "重排叫醒闹钟失败: ${e.message}")
        }
        // 已有活动的主循环则保持幂等（避免重复起多个 loop）；若心跳已过期（循环假死），
        // 就取消并重建。
        val current = job
        // A live job with a fresh heartbeat is left alone, which makes repeated start requests
        // idempotent.
        if (current != null && current.isActive) {
            val stale = System.currentTimeMillis() - lastTickAt
            // lastTickAt > 0 skips the check before any heartbeat exists; with the loop sleeping
            // at most 60 s per pass, a 3-minute gap means it is stuck.
            if (lastTickAt > 0 && stale > STALE_TICK_MS) {
                Log.w(TAG, "主循环心跳过期 ${stale / 1000}s，重建轮询循环")
                job?.cancel()
                lastTickAt = System.currentTimeMillis()
                job = scope.launch { runLoop() }
            }
        } else {
            // Seeding the heartbeat here keeps a new loop from looking stale before its first
            // pass.
            running = true
            lastTickAt = System.currentTimeMillis()
            job = scope.launch { runLoop() }
        }
        // 独立协程检查版本更新：不阻塞主轮询循环
        scope.launch { checkUpdateOnce() }
        // 前台启动时立即在窗口内做一次检测
        scope.launch { checkOnceNow() }
        // Sticky, so after the process is killed the system restarts the service with a null
        // intent.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        // Cancelling the scope ends runLoop's while condition and any in-flight checks; the wake
        // lock is released explicitly since cancellation does not do it.
        job?.cancel(); scope.cancel(); releaseWake()
        super.onDestroy()
    }

    /**
     * Each pass: heartbeat, switch check, window test, trading-day gate, a locked checkAll,
     * session recovery, then a delay of 15 s, 30 s or 60 s.
     */
    private suspend fun runLoop() {
        Log.d(TAG, "提醒服务启动")
        ApiClient.loadViews()
        var lastPhase = ""

        // Ends when onDestroy cancels the scope.
        while (scope.isActive) {
            lastTickAt = System.currentTimeMillis()   // 心跳：供 onStartCommand 自愈判定假死
            // 关闭开关立即退出
            if (!UserPrefs.isAlertEnabled(this)) {
                Log.d(TAG, "提醒开关被关闭，退出")
                // stopSelf leads to onDestroy, which cancels the scope.
                stopSelf(); return
            }
            val now = LocalDateTime.now()
            val today = now.format(DAY_FMT)
            // Minutes since midnight; e.g. 09:27 gives 567, inside SCORE_WINDOW 565..580.
            val hm = now.hour * 60 + now.minute
            val inWindow = hm in SCORE_WINDOW || hm in TAIL_WINDOW
            // Inside a window the text carries HH:mm, so the monitor notification changes once a
            // minute; outside it is constant and updated only once.
            val phase = if (inWindow) "监控中 · " + now.format(HM_FMT)
                        else "待机中 · 09:25 / 14:50 自动开始监控"
            // 仅在状态变化时更新通知（避免每 15 秒刷屏）
            if (phase != lastPhase) {
                Notifier.updateMonitor(this, phase); lastPhase = phase
            }

            if (!inWindow) {
                // Within 5 minutes before a window the lock is held and the loop keeps the 15 s
                // pace so the window start is not missed.
                if (nearWindow(hm)) {
                    acquireWake()
                    delay(POLL_MS)
                } else {
                    releaseWake()
                    delay(IDLE_MS)
                }
                continue
            }

            // 交易日闸门：节假日/周末不监控（每天查一次，窗口内复用结果）
            if (gateDay != today) {
                gateIsTrading = ApiClient.isTradingDay().getOrNull() ?: true
                gateDay = today
                Log.d(TAG, "交易日闸门 $today = $gateIsTrading")
            }
            if (!gateIsTrading) {
                releaseWake()
                delay(IDLE_MS)
                continue
            }

            // Kept for the whole check; the lock times out after 5 minutes if never released.
            acquireWake()
            // One failing pass is logged and the loop continues on its next tick.
            try {
                // 与即时检查互斥，避免同一窗口内重复拉取 + 重复通知
                checkMutex.withLock { checkAll(today) }
            } catch (e: Exception) {
                Log.e(TAG, "轮询异常: ${e.message}")
            }
            // 登录态失效或丢失时尝试自动重登恢复
            if (ApiClient.isSessionRejected() || !ApiClient.hasSession()) recoverSession()
            delay(pollMs(hm))
        }
    }

    /** 窗口内的轮询间隔 */
    internal fun pollMs(hm: Int): Long {
        // 评分窗口内 09:30 起降频
        val slow = hm in SCORE_WINDOW && hm >= SLOW_AFTER_HM
        // e.g. 09:35 is 575, in SCORE_WINDOW and ≥570, so 30 s; 14:55 is in TAIL_WINDOW only,
        // so 15 s.
        return if (slow) POLL_MS_SLOW else POLL_MS
    }

    /** 检查一次最新版本：有新版且尚未提醒过该版本才发通知（版本+更新说明）。失败只记日志。 */
    private suspend fun checkUpdateOnce() {
        // Any failure is logged and swallowed so it never affects monitoring.
        try {
            val local = AppUpdate.localVersionCode(this)
            val remote = ApiClient.fetchAppVersion().getOrNull() ?: return
            // Returns when the remote code is not newer or the fetch failed.
            if (remote.versionCode <= local) return
            // 已提醒过的版本号持久化保存，进程重启后不重复提醒
            if (UserPrefs.updateNotifiedCode(this) >= remote.versionCode) return
            // The code is stored before posting, so each version notifies at most once even if
            // posting fails.
            UserPrefs.setUpdateNotifiedCode(this, remote.versionCode)
            Notifier.postUpdate(this, remote.version, remote.notes)
            Log.d(TAG, "已提醒新版本 v${remote.version}")
        } catch (e: Exception) {
            Log.w(TAG, "检查更新失败: ${e.message}")
        }
    }

    /** 开服务/重拉起的即时检测：窗口内就地判定一次，不受轮询循环影响 */
    private suspend fun checkOnceNow() {
        // Mirrors one runLoop pass without a delay, so a start inside a window checks at once
        // instead of after the loop's first pass.
        try {
            val now = LocalDateTime.now()
            val today = now.format(DAY_FMT)
            val hm = now.hour * 60 + now.minute
            val inWindow = hm in SCORE_WINDOW || hm in TAIL_WINDOW
            if (!inWindow) return
            if (gateDay != today) {
                gateIsTrading = ApiClient.isTradingDay().getOrNull() ?: true
                gateDay = today
                Log.d(TAG, "交易日闸门(即时) $today = $gateIsTrading")
            }
            if (!gateIsTrading) return
            acquireWake()
            // Here recovery runs before checkAll, unlike runLoop, so the first check can already
            // use a restored session.
            if (ApiClient.isSessionRejected() || !ApiClient.hasSession()) recoverSession()
            // Shares checkMutex with runLoop, so only one checkAll runs at a time and a key marked
            // by one is seen by the other.
            checkMutex.withLock { checkAll(today) }
            Log.d(TAG, "即时检查完成 @" + now.format(HM_FMT))
        } catch (e: Exception) {
            Log.w(TAG, "即时检查失败: ${e.message}")
        }
    }

    /**
     * True in the 5 minutes before a window: 560..564 (09:20–09:24) and 885..889 (14:45–14:49);
     * until excludes the window start itself.
     */
    internal fun nearWindow(hm: Int): Boolean {
        val scoreLeadStart = SCORE_WINDOW.first - 5; val tailLeadStart = TAIL_WINDOW.first - 5
        return (hm in scoreLeadStart until SCORE_WINDOW.first) || (hm in tailLeadStart until TAIL_WINDOW.first)
    }

    /** 登录态失效或丢失：后台用「记住密码」静默重登恢复监控；
     *  不允许自动重登或重登失败则限频提醒一次，引导用户重新登录。 */
    private suspend fun recoverSession() {
        // The cooldown gates retries and warnings alike; at most one attempt every 5 minutes.
        val now = System.currentTimeMillis()
        if (now - lastRecoverAt < RECOVER_COOLDOWN_MS) return   // 冷却内别频繁重试/提醒
        lastRecoverAt = now
        val autoLoginAllowed = UserPrefs.isAutoLoginAllowed(this)
        if (!autoLoginAllowed) {
            // 不允许自动重登：仅提醒一次，引导用户手动登录
            if (!authWarned) { authWarned = true
                Notifier.postWarn(this, "结果提醒：当前未登录",
                    "尾盘数据（主板尾盘/创业尾盘/转债尾盘）必须登录才能取。\n\n请打开 App 用账号登录，并在登录页勾选「记住密码」，之后后台会自动保持登录。") }
            return
        }
        Log.w(TAG, "登录态失效（被顶号/过期），尝试用「记住密码」自救重登")
        val ok = ApiClient.reloginWithSaved(this)
        if (ok) {
            // Clearing the flag lets a later failure warn again.
            authWarned = false
            Notifier.postHint(this, "结果提醒已恢复", "登录态已自动恢复，继续监控 09:25 评分前 5 与 14:53 四个尾盘。")
            return
        }
        // 重登失败：仅提醒一次
        if (!authWarned) {
            authWarned = true
            // The text depends on whether the password was remembered, to tell the user which step
            // to redo.
            val why = if (UserPrefs.isRemembered(this))
                "自动重登失败（可能账号被临时锁定，或密码已改）。"
            else
                "登录页没有勾选「记住密码」，后台无法自动恢复。"
            Notifier.postWarn(this, "结果提醒：尾盘取不到数据",
                "$why\n\n请打开 App 重新登录。建议在登录页勾选「记住密码」，之后后台会自动恢复，不用管。")
        }
    }

    /**
     * 一次轮询：依次查竞价评分前5/主板尾盘/创业/转债尾盘。
     * 已标记去重的跳过，未出结果的跳过；结果就绪即发通知并标记。
     */
    private suspend fun checkAll(day: String) {
        // Runs in fixed order; each checker returns on its own when already notified, not ready or
        // failed, so one missing result does not block the others.
        checkScoreTop5(day)
        checkWeipan(day)
        checkSimple(day, "chuangye", "chuangye", 2004, "创业尾盘")
        checkSimple(day, "kzz", "kzz", 2005, "转债尾盘")
    }

    /** 竞价评分前 5 */
    private suspend fun checkScoreTop5(day: String) {
        if (alreadyNotified(day, "score")) return
        // A failed fetch and an empty list both mean not ready yet; the next pass retries.
        val r = ApiClient.fetchMainTop(day, 5).getOrNull() ?: return
        if (r.isEmpty()) return
        // The auction change is shown only when non-zero, e.g. score 87.0 gives 评分 87 with no 竞价
        // part.
        val lines = r.mapIndexed { i, p ->
            val ab = if (p.auctionChange != 0.0) "　竞价 ${fmt(p.auctionChange)}%" else ""
            "${i + 1}. ${p.name} ${p.code}　评分 ${fmt(p.score)}$ab"
        }
        val top = r.first()
        Notifier.postResult(
            this, 2001, "score",
            title = "竞价评分前 5 已出",
            summary = "${top.name} ${fmt(top.score)} 等 ${r.size} 只",
            detail = "竞价评分完成（$day）\n\n${lines.joinToString("\n")}",
            tab = "main"
        )
        // Marked only after posting, so a thrown exception leaves the key open for the next pass.
        markNotified(day, "score")
        Log.d(TAG, "已提醒：评分前5 ${top.name}")
    }

    /** 主板尾盘：按序号拆分尾盘一 / 尾盘二分别提醒 */
    private suspend fun checkWeipan(day: String) = run {
        val need1 = !alreadyNotified(day, "weipan1")
        val need2 = !alreadyNotified(day, "weipan2")
        if (!need1 && !need2) return@run
        val ready = ApiClient.fetchViewReady("weipan", day).getOrNull() ?: return@run
        if (!ready.ready) return@run
        val cols = ready.columns
        // -1 when the column is absent; every row then has an empty seq and goes to phase 1.
        val seqIdx = cols.indexOf("序号")
        val phase1 = ArrayList<List<ApiClient.LbCell>>()
        val phase2 = ArrayList<List<ApiClient.LbCell>>()
        for (row in ready.rows) {
            val seq = if (seqIdx in row.indices) row[seqIdx].text else ""
            // A row is phase 2 only if its 序号 text contains 尾盘二 or 尾盘2; all other rows are phase
            // 1.
            if (seq.contains("尾盘二") || seq.contains("尾盘2")) phase2 += row else phase1 += row
        }
        if (need1) {
            // Phase 1 is notified and marked even with no rows, so it fires once the view is
            // ready.
            val detail = if (phase1.isEmpty()) "今日无符合条件标的"
                         else phase1.joinToString("\n") { lineOf(cols, it) }
            Notifier.postResult(
                this, 2002, "weipan1",
                title = "主板尾盘 · 尾盘一 已出",
                summary = summaryOf(cols, phase1, "尾盘一"),
                detail = "主板尾盘（尾盘一）结果（$day）\n\n$detail",
                tab = "weipan"
            )
            markNotified(day, "weipan1")
            Log.d(TAG, "已提醒：尾盘一")
        }
        // An empty phase 2 is not marked, so later passes keep fetching until rows appear or the
        // window ends.
        if (need2 && phase2.isNotEmpty()) {
            // 尾盘二无票时不提醒
            Notifier.postResult(
                this, 2003, "weipan2",
                title = "主板尾盘 · 尾盘二 已出",
                summary = summaryOf(cols, phase2, "尾盘二"),
                detail = "主板尾盘（尾盘二 · 稳赢）结果（$day）\n\n" +
                         phase2.joinToString("\n") { lineOf(cols, it) },
                tab = "weipan"
            )
            markNotified(day, "weipan2")
            Log.d(TAG, "已提醒：尾盘二")
        }
    }

    /** 简单视图的尾盘：创业尾盘 / 转债尾盘 */
    private suspend fun checkSimple(day: String, source: String, key: String, id: Int, label: String) {
        if (alreadyNotified(day, key)) return
        // source names the view and the notification tab; key is the dedupe key.
        val ready = ApiClient.fetchViewReady(source, day).getOrNull() ?: return
        if (!ready.ready) return
        val detail = if (ready.rows.isEmpty()) "今日无符合条件标的"
                     else ready.rows.joinToString("\n") { lineOf(ready.columns, it) }
        Notifier.postResult(
            this, id, key,
            title = "$label 已出",
            summary = summaryOf(ready.columns, ready.rows, label),
            detail = "$label 结果（$day）\n\n$detail",
            tab = source
        )
        markNotified(day, key)
        Log.d(TAG, "已提醒：$label")
    }

    // ---- 工具 ----

    private fun alreadyNotified(day: String, key: String): Boolean =
        UserPrefs.notifiedKeys(this, day).contains(key)

    private fun markNotified(day: String, key: String) =
        UserPrefs.markNotified(this, day, key)

    /**
     * Returns the first non-blank text among the given column names, e.g. 评分 before 分值; null when
     * none matches.
     */
    private fun cell(row: List<ApiClient.LbCell>, cols: List<String>, vararg names: String): String? {
        for (n in names) {
            val i = cols.indexOf(n)
            if (i in row.indices && row[i].text.isNotBlank()) return row[i].text
        }
        return null
    }

    private fun lineOf(cols: List<String>, row: List<ApiClient.LbCell>): String {
        val code = cell(row, cols, "代码") ?: ""
        val name = cell(row, cols, "名称") ?: ""
        // Missing code or name become empty strings, so a line can start with a space-free name or
        // be empty.
        val sb = StringBuilder(code).append(if (name.isNotEmpty()) " $name" else "")
        cell(row, cols, "评分", "分值")?.let { sb.append("　评分 ").append(it) }
        cell(row, cols, "竞价涨幅")?.let { sb.append("　竞价 ").append(it).append("%") }
        cell(row, cols, "实时涨幅")?.let { sb.append("　实时 ").append(it).append("%") }
        return sb.toString()
    }

    private fun summaryOf(cols: List<String>, rows: List<List<ApiClient.LbCell>>, label: String): String {
        if (rows.isEmpty()) return "$label：今日无票"
        val f = rows.first()
        val code = cell(f, cols, "代码") ?: ""
        val name = cell(f, cols, "名称") ?: ""
        val sc = cell(f, cols, "评分", "分值")
        // Falls back to the label when both code and name are blank.
        val base = "$code $name".trim().ifEmpty { label }
        return if (sc != null) "$base　评分 $sc" else base
    }

    /**
     * Whole values print without decimals and others with two, e.g. 3.0 gives "3" and 2.456 gives
     * "2.46"; Locale.US keeps a dot separator.
     */
    private fun fmt(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else "%.2f".format(Locale.US, v)

    private fun acquireWake() {
        // Returns early while a lock is held, so repeated calls do not stack locks.
        if (wakeLock?.isHeld == true) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AuctionAlert::poll")
            // Not reference counted, so one release frees it however many acquires ran.
            wakeLock?.setReferenceCounted(false)
            wakeLock?.acquire(5 * 60_000L)
        } catch (e: Exception) { Log.w(TAG, "wakelock 获取失败: ${e.message}") }
    }

    private fun releaseWake() {
        // Release errors are ignored; the field is cleared either way so the next acquire makes a
        // fresh lock.
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "AuctionAlert"
        const val ACTION_STOP = "com.auction.app.alert.STOP"
        const val ACTION_START = "com.auction.app.alert.START"
        /** 轮询间隔：15 秒（评分窗口内 09:30 后降到 30 秒） */
        private const val POLL_MS = 15_000L
        private const val POLL_MS_SLOW = 30_000L
        /** 评分窗口内从此分钟（09:30）起改用慢速轮询 */
        private const val SLOW_AFTER_HM = 570
        /** 心跳过期阈值：超过即判定轮询循环假死，下次 onStartCommand 自动重建 */
        private const val STALE_TICK_MS = 3 * 60_000L
        /** 非窗口期待机轮询：观察状态刷新用，不持 WakeLock */
        private const val IDLE_MS = 60_000L
        /** 重登冷却：5 分钟内只尝试一次 */
        private const val RECOVER_COOLDOWN_MS = 5 * 60_000L
        /** 监控窗口：竞价评分 09:25–09:40；尾盘 14:50–15:15 */
        internal val SCORE_WINDOW = 9 * 60 + 25..9 * 60 + 40
        internal val TAIL_WINDOW = 14 * 60 + 50..15 * 60 + 15

        private val DAY_FMT = DateTimeFormatter.ofPattern("yyyyMMdd")
        private val HM_FMT = DateTimeFormatter.ofPattern("HH:mm")
        /** 进程级标记：UI 据此判定提醒服务是否在跑 */
        @Volatile var running = false
            private set

        fun start(ctx: Context) {
            val i = Intent(ctx, AlertService::class.java).setAction(ACTION_START)
            try {
                // Must be a foreground start so the service may run in the background;
                // onStartCommand then calls startForeground.
                ctx.startForegroundService(i)
            } catch (e: Exception) { Log.e(TAG, "启动服务失败: ${e.message}") }
        }
        fun stop(ctx: Context) {
            val i = Intent(ctx, AlertService::class.java).setAction(ACTION_STOP)
            // A plain start delivers ACTION_STOP to onStartCommand, which stops the service
            // without entering the foreground.
            try { ctx.startService(i) } catch (e: Exception) { Log.e(TAG, "停止服务失败: ${e.message}") }
        }
    }
}
