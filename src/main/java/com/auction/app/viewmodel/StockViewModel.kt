/*
 * Holds all screen state for a stock-data app in one AppUiState flow and changes it through login,
 * tabs, date loads, alerts, updates, admin actions and a live refresh loop. Each public action
 * copies the state, usually launches a coroutine in viewModelScope to call ApiClient,
 * StockRepository or SinaQuoteApi, and writes the Result back with update. Three jobs share
 * mutable fields. loadJob fetches a date, refreshJob re-polls it every 15 seconds while it is
 * today's date, and buttonCheckerJob re-evaluates the load-today gate. currentRefreshDate is the
 * shared key that lets a newer loadData stop older loops and discard late writes.
 */
package com.auction.app.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.auction.app.App
import com.auction.app.alert.AlertReceiver
import com.auction.app.alert.AlertService
import com.auction.app.data.ApiClient
import com.auction.app.data.AppUiState
import com.auction.app.data.AppUpdate
import com.auction.app.data.SinaQuoteApi
import com.auction.app.data.StockItem
import com.auction.app.data.StockRepository
import com.auction.app.data.UserPrefs
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StockViewModel : ViewModel() {

    /**
     * Every change goes through update { copy(...) }, which swaps the whole immutable state
     * atomically, so concurrent coroutines never lose each other's fields; the UI reads only the
     * read-only uiState view.
     */
    internal val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    private var refreshJob: Job? = null
    private var loadJob: Job? = null
    /**
     * Poll period of the live refresh loop, also the wait before its first doRefresh.
     */
    private val REFRESH_INTERVAL_MS = 15_000L
    /**
     * Date (yyyyMMdd) whose data the refresh loop is allowed to write; loadData replaces it, and
     * both startRealtimeRefresh and doRefresh compare against it to drop work for an older date.
     */
    private var currentRefreshDate: String = ""
    /**
     * Wall-clock ms of the last after-16:00 server pull; 0 means none yet for the current date,
     * which lets the first after-close refresh pull at once.
     */
    private var lastClosePullTime: Long = 0L
    private var buttonCheckerJob: Job? = null

    init {
        // Today's date in the same eight-digit yyyyMMdd form used everywhere else, so string
        // equality with dateStr decides "loading today".
        val todayStr = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            .format(Calendar.getInstance().time)
        val canLoadNow = computeCanLoadToday()
        _uiState.update {
            it.copy(
                showLogin = true,
                dateStr = todayStr,
                canLoadToday = canLoadNow,
                alertEnabled = App.appContext?.let { ctx -> UserPrefs.isAlertEnabled(ctx) } ?: false,
                localVersion = App.appContext?.let { ctx -> AppUpdate.localVersionName(ctx) }.orEmpty()
            )
        }
        // loadViewMeta and tryAutoLogin run as separate coroutines in parallel; whichever finishes
        // while logged in and off the login page hands over the pending notification view, and
        // consumePendingView clears it first so it is applied once.
        startButtonStateChecker()
        // 同步标签清单，再处理推送过来的待启视图
        loadViewMeta()
        // 进 App 只自动补登录，不自动加载内容——加载始终由「加载数据」按钮手动触发
        tryAutoLogin()
        checkUpdate()
    }

    // ============ 版本更新 ============

    /** manual=true：手动点「检测更新」；false：启动时检查 */
    fun checkUpdate(manual: Boolean = false) {
        val ctx = App.appContext ?: return
        // Runs in viewModelScope, so the check is cancelled with the view model; with no app
        // context nothing happens.
        viewModelScope.launch { this@StockViewModel.checkUpdate(ctx, manual) }
    }

    fun dismissUpdate() {
        val ctx = App.appContext
        val info = _uiState.value.updateInfo
        // The versionCode is stored only when both a context and an update are present, but the
        // dialog is closed in every case.
        if (ctx != null && info != null) UserPrefs.setUpdateShownCode(ctx, info.versionCode)
        _uiState.update { it.copy(updateInfo = null) }
    }

    fun openUpdateDownload() {
        val ctx = App.appContext ?: return
        val info = _uiState.value.updateInfo ?: return
        // The version is recorded as shown before the download opens, so the same behaviour as
        // dismissUpdate applies.
        UserPrefs.setUpdateShownCode(ctx, info.versionCode)
        AppUpdate.openDownload(ctx, info.url)
        _uiState.update { it.copy(logMessages = it.logMessages + "已打开下载页：装好后请重新打开 App 并确认顶部版本号") }
    }

    // ============ 后台提醒：电池优化豁免（锁屏保活）============

    /** 用户确认去授权：记录已问过，跳系统设置 */
    fun confirmBatteryOpt() {
        val ctx = App.appContext ?: return
        // Storing the time here starts the weekly quiet period that maybeAskBatteryOpt checks,
        // even if the user backs out of system settings.
        UserPrefs.setBatteryAskedAt(ctx, System.currentTimeMillis())
        _uiState.update { it.copy(askBatteryOpt = false) }
        AppUpdate.requestBatteryUnrestricted(ctx)
    }

    /** 用户先不设置：记录今天问过，一周内不再问 */
    fun dismissBatteryOpt() {
        val ctx = App.appContext ?: return
        UserPrefs.setBatteryAskedAt(ctx, System.currentTimeMillis())
        _uiState.update { it.copy(askBatteryOpt = false) }
    }

    /** 打开提醒开关且应用未被电池优化豁免时，一周问一次引导授权 */
    private fun maybeAskBatteryOpt() {
        val ctx = App.appContext ?: return
        if (AppUpdate.isBatteryUnrestricted(ctx)) return
        // 7 × 86,400,000 = 604,800,000 ms, one week; a never-stored time (0 assumed) is older than
        // that, so the first switch-on always asks.
        if (System.currentTimeMillis() - UserPrefs.batteryAskedAt(ctx) < 7 * 86_400_000L) return
        _uiState.update { it.copy(askBatteryOpt = true) }
    }

    /**
     * Needs a context, remembered credentials, auto-login still allowed and a non-blank phone and
     * password; any miss leaves showLogin true as set in init.
     */
    private fun tryAutoLogin() {
        val ctx = App.appContext ?: return
        if (!UserPrefs.isRemembered(ctx)) return
        // 用户已主动点过「退出」：进 App 不自动登录
        if (!UserPrefs.isAutoLoginAllowed(ctx)) return
        val phone = UserPrefs.getPhone(ctx)
        val pass = UserPrefs.getPassword(ctx)
        if (phone.isBlank() || pass.isBlank()) return

        viewModelScope.launch {
            // 先探针现有会话；会话还活着时直接复用，不重新登录
            val who = ApiClient.whoami().getOrNull()
            // A live session is reused without sending the password; an empty user name counts as
            // no session and falls through to a fresh login.
            if (who != null && who.user.isNotEmpty()) {
                _uiState.update {
                    it.copy(
                        isLoggedIn = true, isGuest = false, isAdmin = who.isAdmin,
                        showLogin = false, userPhone = who.user,
                        allowedViews = who.views,
                        logMessages = it.logMessages + "已恢复登录态（${who.user}）"
                    )
                }
                // 开关开着 → 确保服务在跑
                if (_uiState.value.alertEnabled) AlertService.start(ctx)
                consumePendingView()   // 已登录：推送待启的视图直接兑现
                return@launch
            }
            // 会话已失效 → 用记住的账号重新登录
            Log.d("AuctionVM", "会话已失效，用记住的账号自动登录")
            // Unlike the reuse path, which consumes the pending view itself, this path calls
            // loadViewMeta, which refreshes tags and permissions and then consumes it.
            ApiClient.login(phone, pass).onSuccess { isAdmin ->
                _uiState.update {
                    it.copy(isLoggedIn = true, isGuest = false, isAdmin = isAdmin,
                            showLogin = false,
                            userPhone = ApiClient.currentUser,
                            logMessages = it.logMessages + "自动登录成功")
                }
                loadViewMeta()
                if (_uiState.value.alertEnabled) AlertService.start(ctx)   // 理由同上
            }.onFailure { e ->
                _uiState.update {
                    // The failure message goes into the log and the login page stays shown; the
                    // saved credentials are left as they are.
                    it.copy(showLogin = true, logMessages = it.logMessages + "自动登录失败: ${e.message}")
                }
            }
        }
    }

    /** 用户切换结果提醒开关：开 → 前台服务 + 触发闹钟；关 → 停掉。 */
    fun setAlertEnabled(on: Boolean) {
        val ctx = App.appContext
        // The switch state flips before the context check, so without a context the UI shows the
        // new value but nothing is persisted or started.
        _uiState.update { it.copy(alertEnabled = on) }
        ctx ?: return
        UserPrefs.setAlertEnabled(ctx, on)
        if (on) {
            // 没登录也能开，但后台取不到数据——给出提醒
            if (!ApiClient.hasSession()) {
                _uiState.update {
                    it.copy(logMessages = it.logMessages +
                        "提醒已开启，但当前未登录 —— 请先登录，否则后台取不到数据")
                }
            }
            // Service start and alarm scheduling happen whether or not a session exists; only the
            // warning depends on it.
            AlertService.start(ctx)
            AlertReceiver.schedule(ctx)   // 排程固定时刻的结果推送
            _uiState.update {
                it.copy(logMessages = it.logMessages +
                    "结果提醒已开启：09:25 评分前5 / 14:53-14:54 四个尾盘")
            }
            // 引导关掉电池优化（一周问一次）
            maybeAskBatteryOpt()
        } else {
            // Switching off both stops the service and cancels the scheduled alarms, mirroring the
            // two calls of the on branch.
            AlertService.stop(ctx)
            AlertReceiver.cancel(ctx)
            _uiState.update { it.copy(logMessages = it.logMessages + "结果提醒已关闭") }
        }
    }

    // ============ 推送深链 / 标签 ============

    /**
     * 来自系统通知的打开请求：登录态就绪立即兑现，否则先记下，登录后再兑现。
     */
    fun openViewFromNotification(view: String) {
        if (view.isEmpty()) return
        val s = _uiState.value
        // Applied at once only when logged in (including guest) and the login page is hidden;
        // otherwise it is stored and a later consumePendingView applies it, a newer request
        // replacing an older one.
        if (s.isLoggedIn && !s.showLogin) applyViewFromNotification(view)
        else _uiState.update { it.copy(pendingView = view) }
    }

    /** 登录（含自动登录）完成后清兑待启的通知视图 */
    private fun consumePendingView() {
        val v = _uiState.value.pendingView ?: return
        // 启动时的 loadViewMeta 也会走到这里：还在登录页就先留着
        if (!_uiState.value.isLoggedIn || _uiState.value.showLogin) return
        // Cleared before applying so a second caller, such as a concurrent loadViewMeta, finds
        // nothing and cannot apply it twice.
        _uiState.update { it.copy(pendingView = null) }
        applyViewFromNotification(v)
    }

    private fun applyViewFromNotification(view: String) {
        // switchView may refuse the view for lack of permission; the main-tab load below still
        // runs in that case only for "main".
        switchView(view)
        // 主页签要显示算法数据——数据还没装就顺手加载
        if (view == "main" && _uiState.value.stocks.isEmpty()) loadData(_uiState.value.dateStr)
    }

    /** 拉标签清单（失败用本地兜底），再用 whoami 同步已授权标签，最后兑现待启视图 */
    fun loadViewMeta() {
        // Tags and permissions are fetched one after the other in one coroutine, so
        // consumePendingView sees both results before deciding.
        viewModelScope.launch {
            ApiClient.loadViews().onSuccess { views ->
                _uiState.update { it.copy(views = views) }
                Log.d("AuctionVM", "标签清单已同步: ${views.size} 个")
            }.onFailure { e ->
                _uiState.update { it.copy(views = ApiClient.fallbackViews()) }
                Log.w("AuctionVM", "标签清单拉取失败，使用兜底: ${e.message}")
            }

            ApiClient.whoami().onSuccess { who ->
                _uiState.update { it.copy(allowedViews = who.views) }
            }.onFailure { e -> Log.w("AuctionVM", "whoami 失败: ${e.message}") }

            // 兑现待启视图（whoami 已回来，权限已就绪）
            consumePendingView()
        }
    }

    // ============ 按钮状态检查 ============

    private fun startButtonStateChecker() {
        // Loops until onCleared cancels it; the first check comes 30 s after start since init
        // already set the value, and state is written only when the gate actually flips.
        buttonCheckerJob = viewModelScope.launch {
            while (true) {
                delay(30_000L)
                val canNow = computeCanLoadToday()
                if (canNow != _uiState.value.canLoadToday) {
                    _uiState.update { it.copy(canLoadToday = canNow) }
                    Log.d("AuctionVM", "按钮状态更新: canLoadToday=$canNow")
                }
            }
        }
    }

    /**
     * Weekends always pass; on weekdays minutes since midnight must reach 566 = 9×60+26. Example:
     * 9:25 gives 565, false; 9:26 gives 566, true.
     */
    internal fun computeCanLoadToday(): Boolean {
        val now = Calendar.getInstance()
        val h = now.get(Calendar.HOUR_OF_DAY)
        val m = now.get(Calendar.MINUTE)
        val day = now.get(Calendar.DAY_OF_WEEK)
        if (day == Calendar.SUNDAY || day == Calendar.SATURDAY) return true
        val hhmm = h * 60 + m
        return hhmm >= 566   // 9:26
    }

    // ============ 登录 ============

    fun login(phone: String, password: String) {
        viewModelScope.launch {
            // loginError is cleared up front so an old error is not shown during the new attempt.
            _uiState.update { it.copy(isLoading = true, loginError = null) }
            ApiClient.login(phone, password)
                .onSuccess { isAdmin ->
                    _uiState.update {
                        it.copy(isLoggedIn = true, isGuest = false, isAdmin = isAdmin,
                            loginError = null,
                            userPhone = ApiClient.currentUser,
                            showLogin = false, isLoading = false,
                            logMessages = it.logMessages + "登录成功")
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(loginError = e.message ?: "登录失败", isLoading = false) }
                }
            // Runs after the Result handlers, reading the state they just wrote to decide on
            // follow-up work.
            if (_uiState.value.isLoggedIn) {
                loadViewMeta()
                if (_uiState.value.alertEnabled) App.appContext?.let { AlertService.start(it) }
            }
        }
    }

    fun guestMode() {
        // Any existing session is dropped first, so guest mode never carries a signed-in user's
        // permissions.
        ApiClient.logout()
        val canNow = computeCanLoadToday()
        _uiState.update {
            // Guest state empties allowedViews and forces the main tab, so only admin rights
            // (false here unless left from before) or open tags can pass switchView.
            it.copy(
                isLoggedIn = true, isGuest = true, userPhone = "", showLogin = false,
                canLoadToday = canNow,
                logMessages = it.logMessages + "游客模式" + if (!canNow) " (交易日10:00前不可加载当日)" else "",
                viewMode = "main", allowedViews = emptyList(), leaderboard = null
            )
        }
        consumePendingView()   // 游客没权限的视图由 switchView 拦截
    }

    // ============ 加载数据 ============

    /** 交易日10:00前游客不可加载当日数据 */
    internal fun canGuestLoad(): Boolean {
        val now = Calendar.getInstance()
        val h = now.get(Calendar.HOUR_OF_DAY)
        val m = now.get(Calendar.MINUTE)
        val day = now.get(Calendar.DAY_OF_WEEK)
        if (day == Calendar.SUNDAY || day == Calendar.SATURDAY) return true
        val hhmm = h * 60 + m
        return hhmm >= 600
    }

    fun requestLoad() {
        val s = _uiState.value
        val todayStr = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().time)
        // Only loads of today's date are gated; any other dateStr goes straight to loadData. The
        // general 9:26 gate is checked before the guest 10:00 gate.
        if (s.dateStr == todayStr && !computeCanLoadToday()) {
            _uiState.update { it.copy(logMessages = it.logMessages + "交易日9:26前不可加载当日数据") }
            return
        }
        if (s.isGuest && s.dateStr == todayStr && !canGuestLoad()) {
            _uiState.update { it.copy(logMessages = it.logMessages + "游客在交易日10:00前不可加载当日数据") }
            return
        }
        loadData(s.dateStr)
    }

    fun loadData(dateStr: String) {
        // The old refresh loop and a load still in flight are cancelled before the date changes so
        // neither can write stale stocks for the previous date.
        refreshJob?.cancel()
        loadJob?.cancel()
        currentRefreshDate = dateStr
        // Reset so the first after-close refresh of the new date pulls immediately instead of
        // waiting out the previous date's hour.
        lastClosePullTime = 0L

        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, logMessages = it.logMessages + "正在加载 $dateStr ...") }

            // A newer load cancels this one; loadStocks turns the cancellation into a result, so
            // it is checked here before anything is written.
            StockRepository.loadStocks(dateStr).also { ensureActive() }
                .onSuccess { stocks ->
                    _uiState.update {
                        it.copy(
                            isLoading = false, stocks = stocks, dateStr = dateStr,
                            logMessages = it.logMessages + "加载完成，共${stocks.size}只"
                        )
                    }
                    // Charts, the refresh loop and the leaderboard are started only after stocks
                    // exist, since doRefresh returns early on an empty list.
                    loadMiniCharts(dateStr)
                    startRealtimeRefresh()
                    // 当前在榜单页签时，按新日期刷新榜单
                    val v = _uiState.value.viewMode
                    if (v != "main") loadLeaderboard(v)
                }
                .onFailure { e ->
                    Log.e("AuctionVM", "加载失败: ${e.message}", e)
                    // isLoading is cleared on failure too, otherwise the spinner would stay on.
                    _uiState.update { it.copy(isLoading = false, logMessages = it.logMessages + "加载失败: ${e.message}") }
                    // 会话被拒（401）→ 回登录页，不再显示旧数据
                    if (ApiClient.isSessionRejected()) _uiState.update { it.copy(showLogin = true) }
                }
        }
    }

    fun toggleAdminPanel() {
        val opening = !_uiState.value.showAdminPanel
        // adminMsg is cleared on both open and close so a stale message does not reappear.
        _uiState.update { it.copy(showAdminPanel = opening, adminMsg = null) }
        // The three lists load in separate coroutines and may arrive in any order.
        if (opening) { loadAdminUsers(); loadAdminLicenses(); loadAdminBans() }
    }

    // ============ 数据榜单 ============

    fun switchView(view: String) {
        // Reselecting the current tab is a no-op, so no reload is triggered.
        if (_uiState.value.viewMode == view) return
        // 回主页：算法数据已在内存，无论有无对应标签权限都允许
        if (view == "main") {
            _uiState.update { it.copy(viewMode = "main", leaderboard = null, leaderboardLoading = false) }
            return
        }
        val s = _uiState.value
        // 清单暂无该 id 时用 id 当名字
        val entry = s.views.find { it.id == view }
        // A tag id missing from the list is shown by its raw id and counts as not open.
        val label = entry?.label ?: view
        // 管理员全通；已授权或清单标记为开放的标签放行
        val allowed = s.isAdmin || view in s.allowedViews || entry?.open ?: false
        if (!allowed) {
            _uiState.update { it.copy(logMessages = it.logMessages + "未开通「${label}」权限，请联系管理员开通") }
            return
        }
        // leaderboard is nulled and loading set before the fetch so the old tab's board is never
        // shown under the new tab.
        _uiState.update { it.copy(viewMode = view, leaderboard = null, leaderboardLoading = true) }
        loadLeaderboard(view)
    }

    /** 拉指定标签的榜单；main 没有榜单 */
    fun loadLeaderboard(view: String = _uiState.value.viewMode) {
        if (view == "main") return
        viewModelScope.launch {
            _uiState.update { it.copy(leaderboardLoading = true) }
            // Several calls may be in flight; the viewMode check in both branches keeps only
            // results for the tab still shown.
            ApiClient.loadLeaderboard(view, _uiState.value.dateStr)
                .onSuccess { result ->
                    // 防止切走后迟到结果覆盖
                    if (_uiState.value.viewMode == view) {
                        _uiState.update { it.copy(leaderboardLoading = false, leaderboard = result) }
                    }
                }
                .onFailure { e ->
                    if (_uiState.value.viewMode == view) {
                        _uiState.update {
                            it.copy(
                                leaderboardLoading = false,
                                leaderboard = ApiClient.LeaderboardData(view, emptyList(), emptyList(), "", "加载失败: ${e.message}"),
                                logMessages = it.logMessages + "榜单加载失败: ${e.message}"
                            )
                        }
                    }
                }
        }
    }

    // ============ 管理员用户管理 ============

    fun loadAdminUsers() {
        // Admin actions share one pattern: call ApiClient, report through adminMsg and the log,
        // then reload the affected lists; failures only set adminMsg.
        viewModelScope.launch {
            ApiClient.adminListUsers()
                .onSuccess { users -> _uiState.update { it.copy(adminUsers = users) } }
                .onFailure { e -> _uiState.update { it.copy(adminMsg = "加载用户失败: ${e.message}") } }
        }
    }

    fun adminAddUser(phone: String, password: String, expiry: String, views: List<String>? = null) {
        viewModelScope.launch {
            ApiClient.adminAddUser(phone, password, expiry, views)
                .onSuccess { result ->
                    val chosen = views.orEmpty()
                    val viewsText = if (chosen.isEmpty()) "加载数据" else chosen.joinToString("+") { App.viewLabel(it) }
                    _uiState.update {
                        it.copy(adminMsg = "添加成功！密码: ${result.password}  授权: $viewsText（复制发给用户）",
                            addUserResult = result,
                            logMessages = it.logMessages + "管理员添加用户: $phone -> $viewsText")
                    }
                    // Adding a user can change both the user list and the license list, so both
                    // are reloaded.
                    loadAdminUsers()
                    loadAdminLicenses()
                }
                .onFailure { e ->
                    _uiState.update { it.copy(adminMsg = "添加失败: ${e.message}",
                        logMessages = it.logMessages + "添加失败: ${e.message}") }
                }
        }
    }

    /** 修改用户视图访问授权，不删不改密码。 */
    fun adminUpdateUserViews(phone: String, views: List<String>) {
        viewModelScope.launch {
            // Only views is passed, so the call changes view access alone.
            ApiClient.adminUpdateUser(phone, views = views)
                .onSuccess {
                    val viewsText = if (views.isEmpty()) "加载数据" else views.joinToString("+") { App.viewLabel(it) }
                    _uiState.update {
                        it.copy(adminMsg = "已更新视图授权: $phone → $viewsText",
                            logMessages = it.logMessages + "管理员修改视图授权: $phone -> $viewsText")
                    }
                    loadAdminUsers()
                }
                .onFailure { e -> _uiState.update { it.copy(adminMsg = "更新视图失败: ${e.message}") } }
        }
    }

    /** 清掉上一次添加账号得到的新密码 */
    fun clearAddUserResult() {
        _uiState.update { it.copy(addUserResult = null) }
    }

    fun adminUpdateUser(phone: String, password: String?) {
        viewModelScope.launch {
            ApiClient.adminUpdateUser(phone, password)
                .onSuccess {
                    _uiState.update {
                        // The message echoes the password argument as given, including when it is
                        // null.
                        it.copy(adminMsg = "修改成功！新密码: $password",
                            logMessages = it.logMessages + "管理员修改用户密码: $phone")
                    }
                    loadAdminUsers()
                }
                .onFailure { e -> _uiState.update { it.copy(adminMsg = "修改失败: ${e.message}") } }
        }
    }

    fun adminDeleteUser(phone: String) {
        viewModelScope.launch {
            ApiClient.adminDeleteUser(phone)
                .onSuccess {
                    _uiState.update {
                        it.copy(adminMsg = "已删除用户: $phone",
                            logMessages = it.logMessages + "管理员删除用户: $phone")
                    }
                    loadAdminUsers()
                }
                .onFailure { e -> _uiState.update { it.copy(adminMsg = "删除失败: ${e.message}") } }
        }
    }

    // ============ 账号封禁 ============

    fun loadAdminBans() {
        viewModelScope.launch {
            ApiClient.adminListBans()
                .onSuccess { rows -> _uiState.update { it.copy(adminBans = rows) } }
                .onFailure { e -> _uiState.update { it.copy(adminMsg = "加载封禁列表失败: ${e.message}") } }
        }
    }

    fun adminUnbanUser(phone: String) {
        viewModelScope.launch {
            ApiClient.adminUnbanUser(phone)
                .onSuccess {
                    _uiState.update {
                        it.copy(adminMsg = "已解封: $phone",
                            logMessages = it.logMessages + "管理员解封不活跃账号: $phone")
                    }
                    // Unbanning affects both lists, so both are reloaded.
                    loadAdminBans()
                    loadAdminUsers()
                }
                .onFailure { e -> _uiState.update { it.copy(adminMsg = "解封失败: ${e.message}") } }
        }
    }

    fun adminUpdateUserExpiry(phone: String, expiry: String) {
        viewModelScope.launch {
            ApiClient.adminUpdateUser(phone, expiry = expiry)
                .onSuccess {
                    _uiState.update {
                        it.copy(adminMsg = "已重置 $phone 到期: $expiry",
                            logMessages = it.logMessages + "管理员重置到期: $phone -> $expiry")
                    }
                    loadAdminUsers()
                }
                .onFailure { e -> _uiState.update { it.copy(adminMsg = "重置到期失败: ${e.message}") } }
        }
    }

    // ============ 管理员授权码/Token ============

    fun loadAdminLicenses() {
        // adminLoading is set synchronously before launching so the UI shows loading at once; both
        // branches clear it.
        _uiState.update { it.copy(adminLoading = true) }
        viewModelScope.launch {
            ApiClient.adminListLicenses()
                .onSuccess { licenses -> _uiState.update { it.copy(adminLicenses = licenses, adminLoading = false) } }
                .onFailure { e -> _uiState.update { it.copy(adminMsg = "加载授权码失败: ${e.message}", adminLoading = false) } }
        }
    }

    /**
     * The callback gets null on any failure and the error is dropped; viewModelScope runs it on
     * the main dispatcher.
     */
    fun fetchLicense(phone: String, onResult: (ApiClient.LicenseEntry?) -> Unit) {
        viewModelScope.launch {
            ApiClient.adminShowLicense(phone)
                .onSuccess { onResult(it) }
                .onFailure { onResult(null) }
        }
    }

    fun adminNewLicense(phone: String, label: String, expiry: String) {
        viewModelScope.launch {
            ApiClient.adminNewLicense(phone, label, expiry)
                .onSuccess { token ->
                    _uiState.update {
                        // Only the first 8 and last 6 characters are shown. Example: a
                        // 20-character token shows characters 1–8 and 15–20; under 14 characters
                        // the two parts overlap.
                        it.copy(adminMsg = "新授权码: ${token.take(8)}...${token.takeLast(6)} (${label})",
                            logMessages = it.logMessages + "管理员新建授权码: $phone ($label)")
                    }
                    loadAdminLicenses()
                }
                .onFailure { e -> _uiState.update { it.copy(adminMsg = "创建失败: ${e.message}") } }
        }
    }

    fun adminResetLicense(phone: String, label: String, expiry: String) {
        viewModelScope.launch {
            ApiClient.adminResetLicense(phone, label, expiry)
                .onSuccess { token ->
                    _uiState.update {
                        it.copy(adminMsg = "重置成功！新授权码: ${token.take(8)}...${token.takeLast(6)}",
                            logMessages = it.logMessages + "管理员重置授权码: $phone")
                    }
                    loadAdminLicenses()
                }
                .onFailure { e -> _uiState.update { it.copy(adminMsg = "重置失败: ${e.message}") } }
        }
    }

    fun adminToggleLicense(token: String) {
        viewModelScope.launch {
            ApiClient.adminToggleLicense(token)
                .onSuccess {
                    _uiState.update { it.copy(adminMsg = "操作成功", logMessages = it.logMessages + "管理员切换授权码禁用") }
                    loadAdminLicenses()
                }
                .onFailure { e -> _uiState.update { it.copy(adminMsg = "操作失败: ${e.message}") } }
        }
    }

    fun adminDeleteLicense(token: String) {
        viewModelScope.launch {
            ApiClient.adminDeleteLicense(token)
                .onSuccess {
                    _uiState.update { it.copy(adminMsg = "已删除授权码", logMessages = it.logMessages + "管理员删除授权码") }
                    loadAdminLicenses()
                }
                .onFailure { e -> _uiState.update { it.copy(adminMsg = "删除失败: ${e.message}") } }
        }
    }

    // ============ Mini图表 ============

    private fun loadMiniCharts(dateStr: String) {
        // A failure is ignored, leaving the previous miniCharts in place.
        viewModelScope.launch {
            StockRepository.loadMiniCharts(dateStr).onSuccess { charts ->
                _uiState.update {
                    it.copy(miniCharts = charts,
                        logMessages = it.logMessages + "分时图加载 ${charts.size} 只")
                }
            }
        }
    }

    // ============ 交互 ============

    fun selectStock(stock: StockItem) {
        // The chart comes from whatever miniCharts are loaded now; a later chart load does not
        // update an open detail.
        val chart = StockRepository.getChartForStock(stock, _uiState.value.miniCharts)
        _uiState.update {
            it.copy(selectedStock = stock, selectedChart = chart, showDetail = true)
        }
    }

    fun closeDetail() {
        _uiState.update { it.copy(selectedStock = null, selectedChart = null, showDetail = false) }
    }

    fun toggleSort(column: String) {
        _uiState.update { current ->
            val newDesc = if (current.sortColumn == column) !current.sortDescending else true
            current.copy(sortColumn = column, sortDescending = newDesc)
        }
    }

    fun showCalendar() { _uiState.update { it.copy(showCalendar = true) } }
    fun hideCalendar() { _uiState.update { it.copy(showCalendar = false) } }

    fun setDateAndLoad(dateStr: String) {
        // The calendar closes first, even when a gate below rejects the date.
        _uiState.update { it.copy(showCalendar = false) }
        val s = _uiState.value
        val todayStr = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().time)
        if (dateStr == todayStr && !computeCanLoadToday()) {
            _uiState.update { it.copy(logMessages = it.logMessages + "交易日9:26前不可加载当日数据") }
            return
        }
        // Same gates as requestLoad but applied to the picked date instead of the state's dateStr.
        if (s.isGuest && dateStr == todayStr && !canGuestLoad()) {
            _uiState.update { it.copy(logMessages = it.logMessages + "游客在交易日10:00前不可加载当日数据") }
            return
        }
        loadData(dateStr)
    }

    fun showLoginScreen() { _uiState.update { it.copy(showLogin = true) } }
    fun toggleSettings() { _uiState.update { it.copy(showSettings = !it.showSettings) } }
    fun clearLog() { _uiState.update { it.copy(logMessages = emptyList()) } }
    fun clearAdminMsg() { _uiState.update { it.copy(adminMsg = null) } }

    // ============ 实时数据刷新 ============

    private fun shouldRefresh(): Boolean {
        val now = Calendar.getInstance()
        val todayStr = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(now.time)
        return currentRefreshDate == todayStr
    }

    private fun startRealtimeRefresh() {
        refreshJob?.cancel()
        if (!shouldRefresh()) return

        // The loop keeps its own copy of the date, and exits as soon as loadData installs a
        // different one or the day rolls past it.
        val targetDate = currentRefreshDate
        refreshJob = viewModelScope.launch {
            try {
                // 第一轮等待
                if (shouldRefresh()) {
                    delay(REFRESH_INTERVAL_MS)
                    while (targetDate == currentRefreshDate) {
                        doRefresh(targetDate)
                        if (!shouldRefresh()) break
                        delay(REFRESH_INTERVAL_MS)
                    }
                }
                Log.d("AuctionVM", "实时刷新已停止（日期切换）")
            } catch (e: CancellationException) {
                Log.d("AuctionVM", "刷新协程被取消")
            } catch (e: Exception) {
                Log.e("AuctionVM", "刷新异常: ${e.message}")
            }
        }
    }

    private suspend fun doRefresh(date: String) {
        try {
            // 当前股票列表快照
            val currentStocks = _uiState.value.stocks
            // The stock list is read once as a snapshot; an empty list or a replaced date means
            // there is nothing to refresh.
            if (currentStocks.isEmpty() || date != currentRefreshDate) return

            val now = Calendar.getInstance()
            // 960 = 16×60; at and after 16:00 the loop switches to throttled server pulls and
            // skips live quotes.
            val afterClose = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) >= 960 // 16:00

            // 16:00后：每小时最多拉一次服务器落盘数据
            if (afterClose) {
                val nowMs = System.currentTimeMillis()
                // The time is stored before pulling, so even a failed pull waits a full hour.
                // Example: a pull at 16:05 makes every 15 s tick return until 17:05.
                if (lastClosePullTime > 0 && nowMs - lastClosePullTime < 3600_000L) return
                lastClosePullTime = nowMs
                Log.d("AuctionVM", "16:00后拉取服务器落盘数据...")
            }

            // 先拉服务器数据，拿到非空结果就替换快照
            var stocks = currentStocks
            // Server data replaces the snapshot only if non-empty and the date is still current;
            // otherwise the snapshot is reused below.
            ApiClient.loadStocks(date).onSuccess { serverStocks ->
                if (date == currentRefreshDate && serverStocks.isNotEmpty()) {
                    stocks = serverStocks
                    Log.d("AuctionVM", "服务器数据已更新 ${serverStocks.size}只")
                }
            }.onFailure {
                // 会话被拒（401）→ 回登录页，不再显示旧数据
                if (ApiClient.isSessionRejected()) { _uiState.update { it.copy(showLogin = true) }; return }
            }

            if (afterClose) {
                // After close the server result (or unchanged snapshot) is written and live quotes
                // are not fetched.
                _uiState.update { it.copy(stocks = stocks) }
                Log.d("AuctionVM", "16:00后落盘数据已更新")
                return
            }
            if (date != currentRefreshDate) return

            // 盘中：用新浪实时涨幅覆盖 changePercent
            try {
                val codes = stocks.map { it.code }
                SinaQuoteApi.fetchRealtimeChanges(codes)
                    .onSuccess { changes ->
                        if (date != currentRefreshDate) return
                        if (changes.isNotEmpty()) {
                            // Only stocks whose code has an entry in the change map get
                            // realtimeChange updated; others keep their previous value.
                            val updated = stocks.map { stock ->
                                val change = changes[stock.code]
                                if (change != null) stock.copy(realtimeChange = change) else stock
                            }
                            _uiState.update { it.copy(stocks = updated) }
                            Log.d("AuctionVM", "新浪实时涨幅已更新 ${changes.size}只")
                        } else {
                            // Every outcome below still writes the list, so a fresh server result
                            // is kept even when live quotes fail.
                            _uiState.update { it.copy(stocks = stocks) }
                        }
                    }
                    .onFailure { e ->
                        Log.e("AuctionVM", "新浪涨幅获取失败: ${e.message}")
                        _uiState.update { it.copy(stocks = stocks) }
                    }
            } catch (e: Exception) {
                Log.e("AuctionVM", "新浪涨幅异常: ${e.message}")
                _uiState.update { it.copy(stocks = stocks) }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation reaches the loop and stops it, instead of being swallowed
            // by the generic catch.
            throw e
        } catch (e: Exception) {
            Log.e("AuctionVM", "doRefresh异常: ${e.message}")
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The two long-running loops are cancelled here, in addition to viewModelScope being
        // cancelled by the framework.
        refreshJob?.cancel()
        buttonCheckerJob?.cancel()
    }

    companion object {
        private const val RANDOM_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        /**
         * Each character is drawn independently from RANDOM_CHARS via SecureRandom; a length of 0
         * or less gives an empty range and so an empty string.
         */
        fun generateRandomPassword(length: Int = 8): String {
            val random = SecureRandom()
            return (1..length).map { RANDOM_CHARS[random.nextInt(RANDOM_CHARS.length)] }.joinToString("")
        }
    }
}
