/*
 * Renders a small rounded tab chip for the stock list screen, plus two helpers that read and write
 * a Boolean MutableState. ViewTab takes its background, text color and font weight from the active
 * and locked flags. Clicks always reach onClick, even when locked is true, so the caller decides
 * what a locked tab does.
 */
package com.auction.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.auction.app.data.ApiClient
import com.auction.app.data.StockItem
import com.auction.app.ui.theme.AccentBlue
import com.auction.app.ui.theme.AccentYellow
import com.auction.app.ui.theme.DarkBg
import com.auction.app.ui.theme.DarkSurface
import com.auction.app.ui.theme.DownGreen
import com.auction.app.ui.theme.TextPrimary
import com.auction.app.ui.theme.TextSecondary
import com.auction.app.ui.theme.UpRed
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.accentGreen
import com.auction.app.ui.theme.accentPink
import com.auction.app.ui.theme.accentYellow
import com.auction.app.ui.theme.cardBg
import com.auction.app.ui.theme.chgColor
import com.auction.app.ui.theme.darkBg
import com.auction.app.ui.theme.darkSurface
import com.auction.app.ui.theme.downGreen
import com.auction.app.ui.theme.textMuted
import com.auction.app.ui.theme.textPrimary
import com.auction.app.ui.theme.textSecondary
import com.auction.app.ui.theme.upRed
import com.auction.app.viewmodel.StockViewModel
import java.security.SecureRandom

/**
 * Returns the current value of the state. A composable that reads it this way is subscribed to
 * later changes.
 */
private fun stockListScreenLambda2(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the state. Composables that read it recompose with the new value.
 */
private fun stockListScreenLambda3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Tab cell showing a label, an optional lock icon, and a click handler.
@Composable
private fun ViewTab(
    label: String,
    active: Boolean,
    activeColor: Color = accentBlue,
    locked: Boolean = false,
    onClick: () -> Unit
) {
    // An active tab gets a 22% tint of its own color. An inactive tab gets the plain dark surface.
    val bg = if (active) activeColor.copy(alpha = 0.22f) else darkSurface
    // Clip runs before background so the fill takes the rounded shape. Clickable runs before
    // padding so the padded area also responds to taps.
    Box(
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (locked) {
                Icon(
                    Icons.Filled.Lock,
                    contentDescription = null,
                    tint = com.auction.app.ui.theme.textMuted,
                    modifier = Modifier.size(9.dp)
                )
                // Leaves a 3 dp gap between the lock icon and the label. The gap is added only
                // when the icon is shown.
                Spacer(Modifier.width(3.dp))
            }
            Text(
                label,
                color = when {
                    // Active wins over locked, so an active locked tab shows activeColor while
                    // still showing the lock icon.
                    active -> activeColor
                    locked -> com.auction.app.ui.theme.textMuted
                    else -> com.auction.app.ui.theme.textSecondary
                },
                fontSize = 12.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

/*
 * Renders the main stock screen from the view model's UI state. Depending on that state it shows a
 * full-screen admin panel, a sorted stock list, or leaderboard cards. StockListScreen collects
 * uiState as Compose state, so each new emission recomposes the tree. User actions go back to the
 * view model, except the log toggle, which is local remembered state. The tab row decides which
 * tabs are locked; a viewMode of "main" selects the stock list, and any other id shows leaderboard
 * data fetched through loadLeaderboard. The help and backtest buttons open browser pages built
 * from the current API base URL.
 */
@Composable
fun StockListScreen(
    viewModel: StockViewModel,
    modifier: Modifier = Modifier
) {
    // The by delegate reads the current state value, so any field read here makes this composable
    // recompose when the view model emits a new state.
    val uiState by viewModel.uiState.collectAsState()
    // The log toggle lives only in this composition rather than in the view model, so it survives
    // recomposition but starts hidden again when the screen is recomposed from scratch.
    var showLog by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // 管理员打开管理面板时整屏显示面板
    if (uiState.showAdminPanel && uiState.isAdmin) {
        // Both flags must be true: a state with showAdminPanel set but isAdmin false falls through
        // to the normal screen. The early return skips composing the top bar, tabs and list while
        // the panel is open.
        AdminPanel(viewModel, onDismiss = { viewModel.toggleAdminPanel() })
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(DarkBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(8.dp))

        // Top bar
        TopBar(
            dateStr = uiState.dateStr,
            isLoading = uiState.isLoading,
            isGuest = uiState.isGuest,
            isAdmin = uiState.isAdmin,
            canLoadToday = uiState.canLoadToday,
            userPhone = uiState.userPhone,
            onDateClick = { viewModel.showCalendar() },
            onLoad = { viewModel.requestLoad() },
            onLogToggle = { showLog = !showLog },
            onAdmin = { viewModel.toggleAdminPanel() },
            onHelp = {
                val helpUrl = "${ApiClient.currentBase()}/help"
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl)))
            },
            onBacktest = {
                val backtestUrl = "${ApiClient.currentBase()}/backtest"
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(backtestUrl)))
            },
            onSwitchUser = { viewModel.showLoginScreen() },
            alertEnabled = uiState.alertEnabled,
            onToggleAlert = { viewModel.setAlertEnabled(!uiState.alertEnabled) },
            localVersion = uiState.localVersion,
            onCheckUpdate = { viewModel.checkUpdate(manual = true) }
        )

        // 视图选择 Tab（动态读 views，本地 fallback 兜底）
        val views = if (uiState.views.isNotEmpty()) uiState.views else ApiClient.fallbackViews()
        // Horizontal scrolling lets a long list of views overflow the screen width instead of
        // being squeezed.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 3.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            views.forEach { v ->
                val isMain = v.id == "main"
                // 权限控制视觉：
                //   管理员所有 Tab 可进；全免费 Tab(open) 免费可进；其余 gated 按 allowedViews 白名单；
                //   主板永远可进
                val hasAccess = uiState.isAdmin
                    || uiState.allowedViews.contains(v.id)
                // A tab is locked only when it is not main, is gated, is not open, and the user is
                // neither admin nor has the id in allowedViews. For example, a gated, non-open tab
                // "x" is locked for a normal user whose allowedViews lacks "x", but it is unlocked
                // if open is true.
                val locked = !isMain && v.gated && !hasAccess && !v.open
                ViewTab(
                    label = v.label,
                    active = uiState.viewMode == v.id,
                    activeColor = if (isMain) AccentYellow else AccentBlue,
                    locked = locked
                ) {
                    // Locked tabs stay clickable so a tap can explain the restriction with a short
                    // toast instead of switching views.
                    if (locked) {
                        Toast.makeText(context, "未开通「${v.label}」权限，请联系管理员开通", Toast.LENGTH_SHORT).show()
                    } else {
                        viewModel.switchView(v.id)
                    }
                }
            }
            // 刷新按钮（仅在非主板视图显示）
            if (uiState.viewMode != "main") {
                Spacer(modifier = Modifier.width(2.dp))
                // The small spinner appears only while the leaderboard is loading, ahead of its
                // label.
                if (uiState.leaderboardLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp), color = AccentBlue, strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                // With no leaderboard loaded yet, the label is an empty string, so the row keeps
                // its layout.
                Text(uiState.leaderboard?.label ?: "", color = TextSecondary, fontSize = 11.sp, maxLines = 1)
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    "刷新",
                    color = AccentBlue,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .clickable { viewModel.loadLeaderboard() }
                        .padding(2.dp)
                )
            }
        }

        // The panel shows only when toggled on and there is something to show; takeLast(10) keeps
        // the newest ten, and with three messages it shows all three.
        if (showLog && uiState.logMessages.isNotEmpty()) {
            LogPanel(
                messages = uiState.logMessages.takeLast(10),
                onClear = { viewModel.clearLog() },
                modifier = Modifier.padding(horizontal = 12.dp)
            )
        }

        // 根据 viewMode 切换主板/排行榜
        if (uiState.viewMode == "main") {
            // Stock list（按用户排序配置）
            val sortedStocks = remember(uiState.stocks, uiState.sortColumn, uiState.sortDescending) {
                // Keyed on the stock list and both sort settings, the sort reruns only when one of
                // them changes, not on unrelated recompositions such as toggling the log.
                sortStocks(uiState.stocks, uiState.sortColumn, uiState.sortDescending)
            }
            Row(modifier = Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("score" to "评分", "realtime" to "实时", "auction" to "竞价").forEach { (col, label) ->
                    SortChip(label, uiState.sortColumn == col, uiState.sortDescending) { viewModel.toggleSort(col) }
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // No item keys are given, so cards are tracked by position and a re-sort rebinds
                // cards by index.
                itemsIndexed(sortedStocks) { i, _ ->
                    StockItemContent(sortedStocks, viewModel)(this, i)
                }
                // The disclaimer is the last lazy item, so it scrolls with the list and appears
                // only after every stock card.
                item {
                    Text(
                        text = "数据由「热点早知道」提供，受第三方数据质量影响，买卖操作请结合自身情况分析。",
                        color = TextSecondary,
                        fontSize = 9.sp,
                        lineHeight = 13.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp, horizontal = 4.dp)
                    )
                }
            }
        } else {
            // Leaderboard data may be null here; its refresh callback triggers the same
            // loadLeaderboard call as the refresh text in the tab row.
            LeaderboardCards(
                data = uiState.leaderboard,
                loading = uiState.leaderboardLoading,
                onRetry = { viewModel.loadLeaderboard() }
            )
        }
    }

}

/*
 * Backs a license dialog on the stock list screen with one-line read and write helpers over
 * Compose MutableState values, plus a routine that opens the dialog and fills it from the view
 * model. openLicenseDialog first sets the target user, clears the token, puts in-progress text in
 * the info line, and raises the loading and open flags. It then asks the view model to reload
 * admin licenses and to fetch this user's license. The fetch callback clears the loading flag and
 * writes either the token with an expiry, usage and status summary, or placeholder text when no
 * license is returned.
 */
/**
 * Each helper below reads or writes a single MutableState value, so a write recomposes any
 * composable that reads that state.
 */
private fun readText25(state: MutableState<String>): String = state.value

private fun readText28(state: MutableState<String>): String = state.value

private fun readText31(state: MutableState<String>): String = state.value

private fun readFlag34(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag35(state: MutableState<Boolean>, value: Boolean) {
state.value = value
}

private fun readText37(state: MutableState<String>): String = state.value

private fun readText40(state: MutableState<String>): String = state.value

private fun readText43(state: MutableState<String>): String = state.value

private fun readSet48(state: MutableState<Set<String>>): Set<String> = state.value

private fun readFlag51(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag52(state: MutableState<Boolean>, value: Boolean) {
state.value = value
}

private fun readText54(state: MutableState<String>): String = state.value

private fun readSet57(state: MutableState<Set<String>>): Set<String> = state.value

private fun readText60(state: MutableState<String>): String = state.value

private fun readText63(state: MutableState<String>): String = state.value

private fun readText66(state: MutableState<String>): String = state.value

private fun readFlag69(state: MutableState<Boolean>): Boolean = state.value

private fun setLicenseDialogOpen(state: MutableState<Boolean>, value: Boolean) {
state.value = value
}

private fun readText72(state: MutableState<String>): String = state.value

private fun readText75(state: MutableState<String>): String = state.value

private fun readText78(state: MutableState<String>): String = state.value

private fun readFlag81(state: MutableState<Boolean>): Boolean = state.value

private fun setLicenseLoading(state: MutableState<Boolean>, value: Boolean) {
state.value = value
}

private fun setLicenseTarget(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLicenseToken(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLicenseInfo(state: MutableState<String>, value: String) {
state.value = value
}

internal fun openLicenseDialog(
viewModel: StockViewModel,
licenseTarget: MutableState<String>,
licenseToken: MutableState<String>,
licenseInfo: MutableState<String>,
licenseLoading: MutableState<Boolean>,
showLicenseDialog: MutableState<Boolean>,
userId: String,
) {
setLicenseTarget(licenseTarget, userId)
setLicenseToken(licenseToken, "")
setLicenseInfo(licenseInfo, "查询中...")
// Loading stays true until the fetch callback runs, and the callback clears it first on both the
// found and the missing path.
setLicenseLoading(licenseLoading, true)
setLicenseDialogOpen(showLicenseDialog, true)
viewModel.loadAdminLicenses()
viewModel.fetchLicense(userId) { result ->
setLicenseLoading(licenseLoading, false)
if (result != null) {
setLicenseToken(licenseToken, result.token)
// Because expiry goes through formatLicenseExpiry, an empty or "0" value is shown as the permanent
// label instead of as a date.
val expiry = formatLicenseExpiry(result.expiresAt)
setLicenseInfo(licenseInfo, buildString {
append("到期: "); append(expiry)
append(" | 使用: "); append(result.requestCount); append("次")
append(" | "); append(if (result.isActive) "启用中" else "已停用")
})
} else {
setLicenseToken(licenseToken, "(未生成)")
setLicenseInfo(licenseInfo, "无授权码，可点击「重置生成」")
}
}
}

// An empty or "0" expiry means the license never expires.
private fun formatLicenseExpiry(expiresAt: String): String =
if (expiresAt.isEmpty() || expiresAt == "0") "永久" else expiresAt

// Whole days from today to a license's expiry date (YYYY-MM-DD); null when permanent ("0"/empty).
private fun licenseDaysLeft(expiresAt: String): Int? = runCatching {
java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), java.time.LocalDate.parse(expiresAt.take(10))).toInt()
}.getOrNull()

/*
 * Renders a leaderboard as a lazy list of cards. LeaderboardCards picks one of four states from
 * the data it is given: loading, error with retry, empty, or the filled list. Each row becomes a
 * LeaderboardCard through LeaderboardItemContent, ranked by its 1-based position.
 */
// Leaderboard card: shows a loading state, an error with a retry action,
// an empty state, or the list of rows.

@Composable
private fun LeaderboardCards(
    data: ApiClient.LeaderboardData?,
    loading: Boolean,
    onRetry: () -> Unit
) {
    // Null data means no response yet: a spinner shows while loading is true, otherwise only the
    // placeholder text.
    if (data == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (loading) CircularProgressIndicator(color = accentBlue)
            else Text("加载中…", color = textSecondary, fontSize = 12.sp)
        }
        return
    }
    // Error is checked before rows, so a response that has both an error and rows shows only the
    // error.
    if (!data.error.isNullOrEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(data.error!!, color = accentPink, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // Tapping the retry text only calls onRetry; reloading and the new data must come
                // from the caller.
                Text(
                    "重试",
                    color = accentBlue,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clickable { onRetry() }
                        .padding(6.dp)
                )
            }
        }
        return
    }
    if (data.rows.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("暂无数据", color = textSecondary, fontSize = 12.sp)
        }
        return
    }

    val rows = data.rows
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The whole list and the index are passed down so each card gets its 1-based position.
        itemsIndexed(rows) { i, _ ->
            LeaderboardItemContent(rows, data)(this, i)
        }
        // A trailing footer item follows the last row and appears only when rows is non-empty.
        item {
            Text(
                "-- 数据来源同花顺模拟炒股大赛 --",
                color = textSecondary.copy(alpha = 0.6f),
                fontSize = 10.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                textAlign = TextAlign.Center
            )
        }
    }
}

/*
 * Renders one leaderboard row as a card. The header shows the rank, code, name and an optional
 * score. Every other column follows as label/value cells, three to a row. Two chips at the bottom
 * open external pages for the row's code. Each cell is found by looking up the column name in
 * columns and taking the same index in row, so the two lists must line up by position.
 */
@Composable
fun LeaderboardCard(row: List<ApiClient.LbCell>, columns: List<String>, rankFallback: Int) {
    // The context is read during composition because the click lambdas run outside it and cannot
    // read composition locals themselves.
    val ctx = LocalContext.current
    // Cell of the named column; unknown columns and short rows give an empty cell.
    fun at(k: String): ApiClient.LbCell {
        val i = columns.indexOf(k); return if (i >= 0) row.getOrNull(i) ?: ApiClient.LbCell("") else ApiClient.LbCell("")
    }
    val code = at("代码").text; val name = at("名称").text
    // The rank falls back to rankFallback when that column is absent or its cell is empty; for
    // example, rankFallback 5 shows "#5".
    val seq = at("序号").text.ifEmpty { rankFallback.toString() }
    val score = at("评分")
    val fixed = setOf("序号", "代码", "名称", "评分")
    // Metric columns keep the order given in columns; the four fixed ones are left out here
    // because the header already shows them.
    val metrics = columns.filter { it !in fixed }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = cardBg, tonalElevation = 1.dp) {
        Column(Modifier.padding(14.dp, 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("#$seq", Modifier.width(30.dp), color = Color(0xFFBBBBBB), fontSize = 12.sp)
                Text(code, Modifier.width(76.dp), color = accentBlue, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(name, Modifier.weight(1f), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The score label and value appear only when the score cell has text, so the
                // name's weighted width takes the freed space.
                if (score.text.isNotEmpty()) {
                    Text("评分", color = accentYellow, fontSize = 10.sp); Spacer(Modifier.width(2.dp))
                    Text(score.text, color = upRed, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Cells are laid out three per row; for example, 5 metrics give chunks of 3 and 2, and
            // the second row gets one padding Spacer.
            metrics.chunked(3).forEach { chunk ->
                Spacer(Modifier.height(5.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    chunk.forEach { k ->
                        val c = at(k)
                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            TagLabel(k)
                            // An empty value shows a dash; its colour comes from the column name
                            // and the cell's num.
                            Text(c.text.ifEmpty { "-" }, color = lbCellColor(k, c.num), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // Pad the last row so cells keep their column width
                    repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each chip hands the code to StockLinker, which tries the broker app first and
                // falls back to its web page.
                LinkChip("同花顺", LinkThsAction(ctx, code))
                Spacer(Modifier.width(8.dp))
                LinkChip("东方财富", LinkEastMoneyAction(ctx, code))
            }
        }
    }
}

/*
 * Supplies building blocks for a stock list screen: LinkChip shows a tappable label in a dark
 * rounded box, and lbCellColor picks a table cell's text color from its column name and parsed
 * numeric value.
 */
@Composable
private fun LinkChip(label: String, onClick: () -> Unit) {
    // Clipping comes first so the background and the click ripple both keep the rounded corners,
    // and padding comes after clickable so the padded area also responds to taps.
    Box(
        Modifier.clip(RoundedCornerShape(4.dp))
            .background(DarkSurface).clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 3.dp), contentAlignment = Alignment.TopStart
    ) {
        Text(label, color = AccentBlue, fontSize = 11.sp)
    }
}

/** 评分列固定颜色；涨幅/净额列正值红色，负值绿色 */
private fun lbCellColor(col: String, num: Double?): Color = when {
    // This check comes first, so its color ignores the value, even when it is null.
    col == "评分" -> UpRed
    col in listOf("竞价涨幅","实时涨幅","收盘涨幅","竞价净额") && num != null -> when {
        // Only nonzero values get colored, e.g. 2.5 gives UpRed and -1.2 gives DownGreen; zero or
        // null num falls to TextPrimary.
        num > 0 -> UpRed; num < 0 -> DownGreen; else -> TextPrimary
    }
    else -> TextPrimary
}

/*
 * Draws a two-row header bar: a tappable date with a load button on top, an optional guest notice,
 * then a row of action buttons followed by the user label, login/switch text and version. All
 * state arrives as parameters and every tap goes straight to a callback, so the caller owns the
 * date, loading, alert and user state and recomposes the bar with new values. The only logic
 * worked out here is today's date string and whether a guest is blocked from loading today's data
 * before 10:00 on a weekday.
 */
/**
 * Renders the bar from caller state. The alert and version parameters have defaults, so callers
 * that omit them get a muted alert icon and no version text.
 */
@Composable
private fun TopBar(
    dateStr: String,
    isLoading: Boolean,
    isGuest: Boolean,
    isAdmin: Boolean,
    canLoadToday: Boolean,
    userPhone: String,
    onDateClick: () -> Unit,
    onLoad: () -> Unit,
    onLogToggle: () -> Unit,
    onAdmin: () -> Unit,
    onHelp: () -> Unit,
    onBacktest: () -> Unit,
    // 切换账号
    onSwitchUser: () -> Unit,
    alertEnabled: Boolean = false,
    // 涨停推送开关
    onToggleAlert: () -> Unit = {},
    // 当前版本 + 点击检查更新
    localVersion: String = "",
    onCheckUpdate: () -> Unit = {}
) {

    // 当天 yyyyMMdd
    val todayStr = remember {
        // Formatted once and kept by remember, so it holds the day the bar entered composition
        // rather than being recomputed on each recomposition. dateStr must use the same
        // eight-digit year-month-day form for the equality check below to match.
        java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault())
            .format(java.util.Calendar.getInstance().time)
    }
    // 非交易时间判断：游客在交易日10:00前查看当日时禁用加载
    val guestDisabled = if (!isGuest || dateStr != todayStr) {
        // Signed-in users, and guests looking at any date other than today, are never blocked.
        false
    } else {
        val cal = java.util.Calendar.getInstance()
        val dow = cal.get(java.util.Calendar.DAY_OF_WEEK)
        // Minutes since midnight, compared against 600. At 9:59 this is 599, so loading stays
        // blocked. At 10:00 it is 600 and loading is allowed.
        val min = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE)
        // Only Saturday and Sunday are excluded, so every other day counts as a trading day here.
        dow != java.util.Calendar.SATURDAY && dow != java.util.Calendar.SUNDAY && min < 600
    }

    // 加载按钮：游客10:00前灰色，管理员/正式用户始终正常
    val loadEnabled = !isLoading && !guestDisabled

    // Guest status is checked before the phone, so a guest is labelled as a guest even if a phone
    // is passed in.
    val displayName = if (isGuest) "游客"
        else if (userPhone.isNotEmpty()) userPhone
        else "已登录"

    val switchLabel = if (isGuest) "登录" else "切换"

    // Uses the theme card background so the bar matches the card colour.
    Surface(modifier = Modifier.fillMaxWidth(), color = cardBg, tonalElevation = 2.dp, shadowElevation = 0.dp) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {

                // The whole icon, date and arrow group is one click target, and a tap only reports
                // onDateClick. The new date comes back through dateStr.
                Row(modifier = Modifier.clickable(onClick = TopBarDateClickAction(onDateClick)),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CalendarToday, null, modifier = Modifier.size(18.dp), tint = accentBlue)
                    Spacer(Modifier.width(6.dp))
                    Text(formatDateDisplay(dateStr), fontSize = 16.sp, color = textPrimary, fontWeight = FontWeight.Medium)
                    Icon(Icons.Default.ArrowDropDown, null, modifier = Modifier.size(16.dp), tint = textSecondary)
                }

                // 加载按钮：游客10:00前灰色，正式用户/管理员始终正常
                Button(onClick=onLoad, enabled=loadEnabled,
                    shape=RoundedCornerShape(6.dp),
                    colors=ButtonDefaults.buttonColors(containerColor=accentBlue),
                    contentPadding=PaddingValues(horizontal=14.dp, vertical=6.dp)) {
                    // While loading, the spinner takes the label's place. The button is also
                    // disabled through loadEnabled, so repeat taps cannot fire onLoad.
                    TopBarLoadingContent(isLoading)(this)
                }
            }
            // 游客提示行
            if (guestDisabled) {
                // Uses the same guestDisabled condition as the button, so this notice appears
                // exactly when the load button is greyed out for a guest.
                Text("游客在交易日10:00前不可加载当日数据",
                    fontSize = 10.sp,
                    color = accentPink)
            }
            Spacer(Modifier.height(1.dp))
            // 底部功能栏 — 左对齐从左到右：日志、提示、回测、管理、涨停推送 ... 右侧：用户名、切换、版本
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onLogToggle, modifier = Modifier.size(24.dp)) {
                    Icon(Icons.Default.Description, "日志", Modifier.size(14.dp), tint = accentBlue)
                }
                IconButton(onClick = onHelp, modifier = Modifier.size(24.dp)) { TopBarHelpIcon.content() }
                IconButton(onClick = onBacktest, modifier = Modifier.size(24.dp)) { TopBarBacktestIcon.content() }
                // The admin entry is only composed when isAdmin is true, so non-admins have
                // nothing to tap.
                if (isAdmin) { IconButton(onClick = onAdmin, modifier = Modifier.size(24.dp)) { TopBarAdminIcon.content() } }
                // 涨停推送开关：🔔 开启 / 🔕 关闭
                IconButton(onClick = onToggleAlert, modifier = Modifier.size(24.dp)) {
                    // The glyph follows alertEnabled. A tap only calls onToggleAlert, and the icon
                    // changes once the caller passes the flipped value back in.
                    TopBarAlertIcon(alertEnabled)()
                }
                // The weighted spacer takes up the leftover width, pushing the user label, switch
                // text and version to the right edge.
                Spacer(Modifier.weight(1f))
                Icon(Icons.Default.Person, null, modifier = Modifier.size(12.dp),
                    tint = if (isGuest) textMuted else accentBlue)
                Spacer(Modifier.width(2.dp))
                Text(displayName, fontSize = 10.sp,
                    color = if (isGuest) textMuted else accentBlue)
                Spacer(Modifier.width(4.dp))
                // One callback serves both cases: a guest sees the login wording and a signed-in
                // user sees the switch wording, and both taps go to onSwitchUser.
                Text(switchLabel, fontSize = 10.sp, color = accentBlue,
                    modifier = Modifier.clickable(onClick = TopBarSwitchUserAction(onSwitchUser)))
                // 版本号（点击检查更新）
                if (localVersion.isNotEmpty()) {
                    Spacer(Modifier.width(6.dp))
                    Text("v$localVersion", fontSize = 9.sp, color = textMuted,
                        modifier = Modifier.clickable(onClick = TopBarCheckUpdateAction(onCheckUpdate)))
                }
            }
        }
    }
}

/*
 * Renders an admin screen that drives a StockViewModel: it adds users, lists and manages existing
 * users, creates or resets license codes, and shows licenses that are close to expiry. Form inputs
 * and dialog flags live in local remembered state. Every action hands those raw strings to a
 * view-model method. Results come back through uiState (adminMsg, adminUsers, adminLicenses,
 * addUserResult), or, for fetching a code, through a callback that writes into the dialog's local
 * state. Opening the panel loads the user list and the expiry list; the refresh buttons reload them.
 * The three dialogs and the success dialog are drawn after the Scaffold and appear only while
 * their flag or result value is set.
 */
/**
 * Full-screen admin panel. onDismiss is wired only to the back arrow in the top bar. All
 * remembered state below is lost when the composable leaves composition, so partly filled forms do
 * not survive closing the panel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminPanel(
    viewModel: StockViewModel,
    onDismiss: () -> Unit
) {
    // Every new emission from the view model's uiState recomposes the whole panel, including any
    // open dialog that reads labels or uiState.
    val uiState by viewModel.uiState.collectAsState()
    // Add-user form fields. They are cleared as soon as the add button is pressed, whatever the
    // request's outcome turns out to be.
    var newUserPhone    by remember { mutableStateOf("") }
    val newUserPasswordState = remember { mutableStateOf("") }
    var newUserPassword by newUserPasswordState
    var newUserExpiry   by remember { mutableStateOf("") }
    // State for the edit dialog. editingUser holds the phone of the row that opened it, and the
    // two edit fields start with that user's current values (AdminPanelUsersContent).
    val showEditDialogState = remember { mutableStateOf(false) }
    var showEditDialog  by showEditDialogState
    val editingUserState = remember { mutableStateOf("") }
    var editingUser     by editingUserState
    val editPasswordState = remember { mutableStateOf("") }
    var editPassword    by editPasswordState
    val editExpiryState = remember { mutableStateOf("") }
    var editExpiry      by editExpiryState
    // 仅受权限控制的榜单可勾选
    val labels = remember(uiState.views) {
        // Only gated views get a checkbox. When uiState.views is empty, the fallback list from
        // ApiClient is used instead. Because remember is keyed on uiState.views, the filtered list
        // is rebuilt only when that list changes, not on every recomposition.
        uiState.views.ifEmpty { ApiClient.fallbackViews() }
            .filter { it.gated }
    }
    // Holds the ids to hide, not the ids to show, so the empty default means every gated view is
    // visible. The checkboxes show the inverse: checked means the id is absent from this set.
    var addUserViewsHidden  by remember { mutableStateOf<Set<String>>(emptySet()) }
    // The views dialog uses the opposite sense from the add form: viewsDialogSel holds the ids the
    // user may see, and that positive list is what gets saved.
    val showViewsDialogState = remember { mutableStateOf(false) }
    var showViewsDialog     by showViewsDialogState
    val viewsDialogPhoneState = remember { mutableStateOf("") }
    var viewsDialogPhone    by viewsDialogPhoneState
    val viewsDialogSelState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var viewsDialogSel      by viewsDialogSelState
    // 取授权码：查询到的 code + 提示
    val showLicDialogState = remember { mutableStateOf(false) }
    var showLicDialog       by showLicDialogState
    // License-lookup dialog state. licDialogLoading stays true from the moment the lookup button
    // is tapped until the openLicenseDialog fetch callback writes the code and message.
    val licDialogPhoneState = remember { mutableStateOf("") }
    var licDialogPhone      by licDialogPhoneState
    val licDialogCodeState = remember { mutableStateOf("") }
    var licDialogCode       by licDialogCodeState
    val licDialogMsgState = remember { mutableStateOf("") }
    var licDialogMsg        by licDialogMsgState
    val licDialogLoadingState = remember { mutableStateOf(false) }
    var licDialogLoading    by licDialogLoadingState

    // The body is one vertically scrolling Column. All user rows render eagerly rather than
    // lazily, so a long user list composes every row.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("管理员功能", color = textPrimary, fontSize = 16.sp) },
                navigationIcon = {
                    TextButton(onClick = onDismiss) { Text("←", color = textPrimary, fontSize = 18.sp) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardBg)
            )
        },
        containerColor = darkBg
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 添加用户
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = cardBg) {
                // Add-user card: phone, password and optional expiry fields, then one checkbox row
                // per gated view.
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("添加用户", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = newUserPhone, onValueChange = { newUserPhone = it },
                        modifier = Modifier.fillMaxWidth(), label = { Text("手机号 (11位)", fontSize = 12.sp) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                            focusedBorderColor = accentBlue, unfocusedBorderColor = textMuted
                        )
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    OutlinedTextField(
                        value = newUserPassword, onValueChange = { newUserPassword = it },
                        modifier = Modifier.fillMaxWidth(), label = { Text("密码", fontSize = 12.sp) },
                        singleLine = true,
                        trailingIcon = { Text("随机", color = accentYellow, fontSize = 11.sp, modifier = Modifier.clickable(onClick = AdminPanelGeneratePassword(newUserPasswordState)).padding(4.dp)) },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                            focusedBorderColor = accentBlue, unfocusedBorderColor = textMuted
                        )
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    OutlinedTextField(
                        value = newUserExpiry, onValueChange = { newUserExpiry = it },
                        modifier = Modifier.fillMaxWidth(), label = { Text("过期时间 YYYY-MM-DD（可留空）", fontSize = 12.sp) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                            focusedBorderColor = accentBlue, unfocusedBorderColor = textMuted
                        )
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("榜单可见性（默认全部可见）", color = textSecondary, fontSize = 12.sp)
                    // Tapping anywhere on a row toggles membership in the hidden set. For example,
                    // hidden {} tapped on id "x" becomes {"x"} and the box shows unchecked;
                    // tapping again returns it to {}.
                    labels.forEach { lbl ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                addUserViewsHidden = if (addUserViewsHidden.contains(lbl.id))
                                    addUserViewsHidden - lbl.id else addUserViewsHidden + lbl.id
                            },
                            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onCheckedChange receives the new checked state, so true removes the
                            // id from the hidden set and false adds it. This keeps the box in step
                            // with the row's own click toggle.
                            Checkbox(
                                checked = !addUserViewsHidden.contains(lbl.id),
                                onCheckedChange = {
                                    addUserViewsHidden = if (it) addUserViewsHidden - lbl.id
                                                         else addUserViewsHidden + lbl.id
                                },
                                modifier = Modifier.size(30.dp),
                                colors = CheckboxDefaults.colors(checkedColor = accentBlue, uncheckedColor = textMuted)
                            )
                            Text(lbl.label, color = textPrimary, fontSize = 12.sp)
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // No validation happens here: phone length, password and date format are
                    // passed exactly as typed, along with the visible ids (gated ids not hidden). A successful
                    // add is reported through uiState.addUserResult, which opens the credentials
                    // dialog further down.
                    Button(
                        onClick = {
                            viewModel.adminAddUser(newUserPhone, newUserPassword, newUserExpiry, labels.map { it.id } - addUserViewsHidden)
                            newUserPhone = ""; newUserPassword = ""; newUserExpiry = ""; addUserViewsHidden = emptySet()
                        },
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accentBlue)
                    ) { Text("添加", fontSize = 13.sp) }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // 操作结果
            if (uiState.adminMsg != null) {
                // The message bar stays until its close button calls clearAdminMsg. The `!!` on
                // the next line depends on the null check above, which reads the same uiState
                // value.
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), color = darkSurface) {
                    Row(modifier = Modifier.padding(10.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(uiState.adminMsg!!, color = textPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        TextButton(onClick = { viewModel.clearAdminMsg() }) { Text("关闭", fontSize = 11.sp) }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
            // 用户列表：密码、到期、封禁（解封）、已开通标签；按钮共用本面板的编辑/标签/授权码对话框
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = cardBg) {
                AdminPanelUsersContent(viewModel.uiState.collectAsState(), labels, editingUserState, editPasswordState, editExpiryState,
                    showEditDialogState, viewModel, viewsDialogPhoneState, viewsDialogSelState, showViewsDialogState,
                    licDialogPhoneState, licDialogCodeState, licDialogMsgState, licDialogLoadingState, showLicDialogState)
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Opening the panel loads the list once (toggleAdminPanel); this reloads it on demand.
            Button(onClick = { viewModel.loadAdminUsers() }, shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = darkSurface)) { Text("刷新用户列表", fontSize = 13.sp) }
            Spacer(modifier = Modifier.height(12.dp))
            // 生成授权码（新增授权 / 重置设备）
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = cardBg) {
                AdminPanelContent(remember { mutableStateOf("") }, remember { mutableStateOf("") }, remember { mutableStateOf("") }, viewModel)
            }
            Spacer(modifier = Modifier.height(12.dp))
            // 到期提醒
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = cardBg) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("到期提醒 (${uiState.adminLicenses.size})", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text("5天↓ 变红提醒", color = textSecondary, fontSize = 10.sp)
                    if (uiState.adminLoading) { Spacer(modifier = Modifier.height(8.dp)); CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) }
                    else if (uiState.adminLicenses.isEmpty()) { Spacer(modifier = Modifier.height(4.dp)); Text("点击刷新加载", color = textSecondary, fontSize = 12.sp) }
                    else {
                        Spacer(modifier = Modifier.height(6.dp))
                        // Rows are drawn in the order of uiState.adminLicenses. No sorting happens
                        // here.
                        uiState.adminLicenses.forEach { item ->
                            // null daysLeft means a permanent license, never highlighted.
                            val daysLeft = licenseDaysLeft(item.expiresAt)
                            val isWarning = daysLeft != null && daysLeft <= 5
                            // isWarning is daysLeft <= 5, so expired entries (negative days) are
                            // also highlighted. For example, 5 is pink, 6 is yellow, and -1 is
                            // pink with the expired text.
                            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("${item.label}(${item.phone})", color = if (isWarning) accentPink else textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                                    Text("过期: ${formatLicenseExpiry(item.expiresAt)}", color = textSecondary, fontSize = 10.sp)
                                }
                                // A negative daysLeft shows the expired label. Zero still reads as
                                // zero days remaining.
                                Text(if (daysLeft == null) "永久" else if (daysLeft < 0) "已过期" else "剩${daysLeft}天",
                                    color = if (isWarning) accentPink else accentYellow, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                // 启用/停用 (icon shows the current state) and delete this code.
                                IconButton(onClick = ToggleLicenseAction(viewModel, item), modifier = Modifier.size(28.dp)) { LicenseStatusIcon(item)() }
                                TextButton(onClick = DeleteLicenseAction(viewModel, item)) { Text("删除", color = accentPink, fontSize = 10.sp) }
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Button(onClick = LoadAdminLicensesAction(viewModel), shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = darkSurface)) { Text("刷新到期列表", fontSize = 13.sp) }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // 汇总
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = cardBg) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // The two counts are just the sizes of the loaded lists, so both read 0 until
                    // the lists are refreshed.
                    Text("用户 ${uiState.adminUsers.size} · 授权码 ${uiState.adminLicenses.size}", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.height(8.dp))
                    // Fires both refreshes back to back, without waiting for the first to finish.
                    Button(onClick = { viewModel.loadAdminUsers(); viewModel.loadAdminLicenses() },
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = darkSurface)) { Text("全部刷新", fontSize = 13.sp) }
                }
            }
        }
    }

    // ── 编辑用户 Dialog ──
    if (showEditDialog) {
        // Confirm sends each non-blank field as typed. The field labels tell the admin that
        // blank leaves the value unchanged, so a blank field sends no update.
        // Dismissing discards the input.
        AlertDialog(
            onDismissRequest = { showEditDialog = false },
            confirmButton = { TextButton(onClick = {
                if (editPassword.isNotBlank()) viewModel.adminUpdateUser(editingUser, editPassword)
                if (editExpiry.isNotBlank()) viewModel.adminUpdateUserExpiry(editingUser, editExpiry)
                showEditDialog = false }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { showEditDialog = false }) { Text("取消") } },
            title = { Text("编辑用户 $editingUser") },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = editPassword, onValueChange = { editPassword = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("新密码 (留空不改)") }, singleLine = true
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("随机", color = accentYellow, fontSize = 11.sp,
                            modifier = Modifier.clickable {
                                // The alphabet has 32 symbols and leaves out I, O, 0 and 1.
                                // nextInt(32) picks each of the 8 characters uniformly, giving
                                // 32^8 = 2^40 possible passwords.
                                val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
                                // A new SecureRandom is created on each tap. The result replaces
                                // whatever was typed in the password field.
                                val rnd = SecureRandom()
                                editPassword = (1..8).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
                            }.padding(4.dp))
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = editExpiry, onValueChange = { editExpiry = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("新过期 YYYY-MM-DD (留空不改)") }, singleLine = true
                    )
                }
            }
        )
    }

    // ── 标签权限 Dialog ──
    if (showViewsDialog) {
        // Save sends the positive list of visible ids for this phone, even if nothing was changed.
        AlertDialog(
            onDismissRequest = { showViewsDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.adminUpdateUserViews(viewsDialogPhone, viewsDialogSel.toList())
                    showViewsDialog = false
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showViewsDialog = false }) { Text("取消") } },
            title = { Text("标签权限 - $viewsDialogPhone") },
            text = {
                Column {
                    // Explains that a checked box means the user can see that board, while the
                    // main score is public to all users.
                    Text("勾选后该用户可查看对应榜单；主力评分对所有用户公开。", color = textSecondary, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(6.dp))
                    labels.forEach { lbl ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Tapping the row toggles the id's membership, mirroring the
                                // checkbox: present means visible.
                                viewsDialogSel = if (viewsDialogSel.contains(lbl.id))
                                    viewsDialogSel - lbl.id else viewsDialogSel + lbl.id
                            },
                            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Unlike the add form, checked means the id is in the set, and
                            // onCheckedChange(true) adds it.
                            Checkbox(
                                checked = viewsDialogSel.contains(lbl.id),
                                onCheckedChange = {
                                    viewsDialogSel = if (it) viewsDialogSel + lbl.id
                                                     else viewsDialogSel - lbl.id
                                },
                                modifier = Modifier.size(30.dp),
                                colors = CheckboxDefaults.colors(checkedColor = accentBlue, uncheckedColor = textMuted, checkmarkColor = Color.White)
                            )
                            Text(lbl.label, color = textPrimary, fontSize = 13.sp)
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    // Unchecking every box saves an empty list, and the warning reminds the admin
                    // that the user then sees no gated boards.
                    Text("⚠ 全部取消后该用户看不到任何榜单标签", color = accentPink, fontSize = 10.sp)
                }
            }
        )
    }

    // ── 取授权码 Dialog ──
    if (showLicDialog) {
        // Shows the code fetched for licDialogPhone, with a reset action.
        AlertDialog(
            onDismissRequest = { showLicDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    if (!licDialogLoading) {
                        // Reset is ignored while loading. It calls adminResetLicense with an
                        // empty expiry string, whereas the row's reset button passes the user's
                        // expiry.
                        viewModel.adminResetLicense(licDialogPhone, "", "")
                        showLicDialog = false
                    }
                }) {
                    Text("重置")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLicDialog = false }) { Text("关闭") }
            },
            title = { Text("授权码 - $licDialogPhone") },
            text = {
                Column {
                    // The spinner replaces the content until the openLicenseDialog callback clears
                    // licDialogLoading.
                    if (licDialogLoading) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("查询中...", color = textSecondary, fontSize = 12.sp)
                        }
                    } else {
                        // The message comes from the callback and is shown even when the code is
                        // empty.
                        Text(licDialogMsg, color = textSecondary, fontSize = 12.sp)
                        Spacer(modifier = Modifier.height(8.dp))
                        // An editable multi-line field is used so the code can be selected and
                        // copied. Edits only change licDialogCode locally and are never sent
                        // anywhere.
                        OutlinedTextField(
                            value = licDialogCode, onValueChange = { licDialogCode = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("授权码（点选择再复制/长按全选）", fontSize = 11.sp) },
                            singleLine = false,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                                cursorColor = accentBlue,
                                focusedBorderColor = accentBlue, unfocusedBorderColor = textMuted
                            )
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("长按选择复制，或用「重置」生成新授权码", color = textMuted, fontSize = 10.sp)
                    }
                }
            }
        )
    }

    // ── 新增用户成功 Dialog（展示凭据，一键复制）──
    uiState.addUserResult?.let { res ->
        val cm = LocalClipboardManager.current
        // cm is read from LocalClipboardManager in the composable scope above, because composition
        // locals cannot be read inside the click lambdas. Both dismiss and confirm call
        // clearAddUserResult, which is what makes this dialog go away.
        AlertDialog(
            onDismissRequest = { viewModel.clearAddUserResult() },
            confirmButton = { TextButton(onClick = { viewModel.clearAddUserResult() }) { Text("好的") } },
            dismissButton = null,
            title = { Text("添加成功") },
            text = {
                Column {
                    Text("请将以下凭据发给用户：", color = textSecondary, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("手机号: ${res.phone}", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            Text("密码: ${res.password}", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            // The expiry line is skipped when res.expiry is empty.
                            if (res.expiry.isNotEmpty()) Text("过期: ${res.expiry}", color = textPrimary, fontSize = 13.sp)
                            Text("授权码: ${res.token}", color = accentYellow, fontSize = 12.sp)
                        }
                        Column {
                            Text("复制", color = accentBlue, fontSize = 11.sp,
                                modifier = Modifier.clickable {
                                    // Copies all the credentials as one line. An empty expiry is
                                    // written with the permanent label, so the copied text always
                                    // has all four fields.
                                    cm.setText(AnnotatedString("手机号:${res.phone} 密码:${res.password} 过期:${res.expiry.ifEmpty{"永久"}} 授权码:${res.token}"))
                                }.padding(4.dp))
                            Text("授权码", color = accentBlue, fontSize = 11.sp,
                                modifier = Modifier.clickable {
                                    // Copies only the token, without any prefix.
                                    cm.setText(AnnotatedString(res.token))
                                }.padding(4.dp))
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // Notes that the license was created and enabled together with the user and
                    // shares the user's expiry.
                    Text("授权码已同步生成并启用，与用户过期时间一致", color = textMuted, fontSize = 10.sp)
                }
            }
        )
    }
}

/*
 * Renders one stock as a tappable rounded card whose content comes entirely from a StockItem, laid
 * out in up to four rows. Row one holds the identity fields and a score, row two the auction,
 * realtime and net-amount changes, and row three the buy amount, turnover, anomaly amount and
 * float market value. A fourth row of board, anomaly, strength and concept details is composed
 * only when at least one of those fields carries data. Colours for signed values come from the
 * theme's chgColor mapping or from explicit sign checks.
 */
// Card that shows one stock: its rank, code, name, score, auction and realtime
// changes, and turnover, amount and market value tags.
@Composable
internal fun StockCard(item: StockItem, onClick: () -> Unit) {
    // Both change colours are resolved once per composition, before layout, and reused by the
    // percentage texts in the second row.
    val chgColor = chgColor(item.auctionChange)
    val realtimeColor = chgColor(item.realtimeChange)
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp), color = cardBg, tonalElevation = 1.dp
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Fixed widths for rank and code keep these columns lined up from card to card,
                // while the name's weight gives it whatever width is left.
                Text("#${item.rank}", color = Color(0xFFBBBBBB), fontSize = 12.sp, modifier = Modifier.width(30.dp))
                Text(item.code, color = accentBlue, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.width(76.dp))
                Text(item.name, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                // 竞价评分 — 醒目展示，缺失/异常显示"未参与"
                val score = item.score.let { if (it.isEmpty() || it == "未参与" || it == "异常") "未参与" else it }
                // An empty, "异常" or "未参与" score has already been turned into "未参与" and is muted. A
                // numeric score of 80 or more is red, and anything else, including non-numeric
                // text, is yellow. For example, "85" is red while "79.5" and "N/A" are yellow.
                val scoreColor = if (score == "未参与") textMuted else {
                    val n = score.toDoubleOrNull()
                    if (n != null && n >= 80) upRed else accentYellow
                }
                Text("评分", color = accentYellow, fontSize = 10.sp)
                Spacer(Modifier.width(2.dp))
                Text(score, color = scoreColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(5.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The %+.2f format always prints a sign and two decimals, so 1.5 becomes "+1.50%"
                // and -0.234 becomes "-0.23%".
                TagLabel("竞价"); Text("${"%+.2f".format(item.auctionChange)}%", color = chgColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                TagLabel("实时"); Text("${"%+.2f".format(item.realtimeChange)}%", color = realtimeColor, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // This weighted spacer pushes the net-amount pair to the right edge of the row.
                Spacer(Modifier.weight(1f))
                // Net amount is rounded to a whole number and signed, so 1234.6 becomes "+1235万".
                // It is red when positive, green when negative, and secondary text when exactly
                // zero.
                TagLabel("净额"); Text("${"%+.0f".format(item.netAmount)}万", color = when { item.netAmount > 0 -> upRed; item.netAmount < 0 -> downGreen; else -> textSecondary }, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The buy-amount pair appears only when its string is non-empty, but the 8dp
                // spacer after it is composed either way.
                if(item.ztBuyAmount.isNotEmpty()){TagLabel("买额");Text(item.ztBuyAmount,color= accentPink,fontSize=13.sp)}
                Spacer(Modifier.width(8.dp))
                TagLabel("换手"); Text("${"%.1f".format(item.auctionTurnover)}%", color = textPrimary, fontSize = 13.sp)
                Spacer(Modifier.width(8.dp))
                // The anomaly amount is signed and rounded to a whole number, with no unit suffix.
                TagLabel("异额"); Text("${"%+.0f".format(item.anomalyAmount)}", color = accentYellow, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // Float market value is shown to one decimal with the 亿 suffix, so 52.36 becomes
                // "52.4亿".
                TagLabel("市值"); Text("${"%.1f".format(item.floatCap)}亿", color = textPrimary, fontSize = 13.sp)
            }
            // 连板·异动·强度·题材
            if (item.lianban.isNotEmpty() || item.anomalyRatio > 0 || item.boardStrength.isNotEmpty() || item.concept.isNotEmpty()) {
                // Once this row exists, the concept text is always composed in it, even when
                // empty. It takes the remaining width and is cut to one line with an ellipsis.
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (item.lianban.isNotEmpty()) { Text(item.lianban, color = accentYellow, fontSize = 12.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.width(8.dp)) }
                    // A ratio of zero or below hides this tag entirely, since only strictly
                    // positive values pass.
                    if (item.anomalyRatio > 0) { TagLabel("异动"); Text("${"%.1f".format(item.anomalyRatio)}%", color = accentPink, fontSize = 12.sp); Spacer(Modifier.width(6.dp)) }
                    if (item.boardStrength.isNotEmpty()) { Text("强度${item.boardStrength}", color = Color(0xFFE0E0E0), fontSize = 12.sp); Spacer(Modifier.width(6.dp)) }
                    Text(item.concept, color = accentYellow, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/*
 * Two small private composables for labels and sorting: a plain tag label and a clickable sort
 * chip, both with 11sp text. The chip only reports clicks through onClick, so the caller decides
 * which chip is active and passes that state back in.
 */
// Small grey tag text followed by a space.
@Composable
private fun TagLabel(text: String) {
    // The trailing space is part of the text itself, so labels placed side by side stay apart
    // without a spacer.
    Text(text + " ", color = Color(0xFFE0E0E0), fontSize = 11.sp)
}

// Clickable sort chip; tinted background and activeColor text while active.
@Composable
private fun SortChip(label: String, active: Boolean, descending: Boolean, activeColor: Color = AccentBlue, onClick: () -> Unit) {
    // Clip comes before background so the tint follows the 4dp rounded corners, and clickable
    // comes before padding so the padded area also takes taps; the tint is always AccentBlue at
    // 20% alpha, even when activeColor differs.
    Box(Modifier.clip(RoundedCornerShape(4.dp)).background(if (active) AccentBlue.copy(0.2f) else Color.Transparent)
        .clickable { onClick() }.padding(horizontal = 6.dp, vertical = 2.dp), contentAlignment = Alignment.Center) {
        // Inactive chips always use TextSecondary, whatever activeColor is passed. The active chip
        // shows its direction: ↓ descending, ↑ ascending.
        Text(if (active) label + (if (descending) "↓" else "↑") else label, color = if (active) activeColor else TextSecondary, fontSize = 11.sp)
    }
}

/*
 * Renders a compact log panel and prepares stock rows for display: a sort helper orders StockItem
 * lists by one of three columns, and a formatter splits eight-character date strings with dashes.
 * The log panel holds no state; the caller owns the message list and empties it through onClear.
 * Sorting always builds a descending order first and reverses it for ascending, so items with
 * equal keys appear in reversed input order when ascending.
 */
// Log panel, stock sorting and date formatting helpers.

@Composable
private fun LogPanel(
    messages: List<String>,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = darkSurface,
    ) {
        Column(modifier = Modifier.padding(8.dp)) {
            // SpaceBetween pushes the label to the left edge and the clear action to the right
            // edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(text = "日志", color = textSecondary, fontSize = 11.sp)
                Text(
                    text = "清空",
                    color = accentBlue,
                    fontSize = 11.sp,
                    modifier = Modifier.clickable(onClick = ClearLogAction(onClear)),
                )
            }
            Spacer(Modifier.height(4.dp))
            // Every message is composed at once, with no lazy list, so the panel grows with the
            // list; each line is cut to one row with an ellipsis.
            messages.forEach { msg ->
                Text(
                    text = msg,
                    color = textMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

internal fun sortStocks(
    stocks: List<StockItem>,
    column: String,
    descending: Boolean,
): List<StockItem> {
    // Any column value other than "score" or "realtime" falls back to sorting by auctionChange.
    val sorted = when (column) {
        // Non-numeric scores count as 0, except "未参与" which ranks below them at -1.
        "score" -> stocks.sortedWith(
            compareByDescending {
                // For example, scores "3.5", "abc" and "未参与" get keys 3.5, 0.0 and -1.0 and sort
                // in that order.
                it.score.toDoubleOrNull() ?: if (it.score == "未参与") -1.0 else 0.0
            },
        )
        "realtime" -> stocks.sortedByDescending { it.realtimeChange }
        else -> stocks.sortedByDescending { it.auctionChange }
    }
    // Ascending is the exact reverse of the descending list, so the order of equal keys flips as
    // well.
    return if (descending) sorted else sorted.reversed()
}

private fun formatDateDisplay(dateStr: String): String {
    // Only the length is checked, not the digits, so "12345678" becomes "1234-56-78".
    return if (dateStr.length == 8) {
        "%s-%s-%s".format(dateStr.substring(0, 4), dateStr.substring(4, 6), dateStr.substring(6, 8))
    } else {
        // Strings of any other length, including empty, are returned unchanged.
        dateStr
    }
}
