/*
 * Renders the main stock screen from the view model's UI state. Depending on that state it shows a
 * full-screen admin panel, a sorted stock list, or leaderboard cards. StockListScreen collects
 * uiState as Compose state, so each new emission recomposes the tree. User actions go back to the
 * view model, except the log toggle, which is local remembered state. The tab row decides which
 * tabs are locked; a viewMode of "main" selects the stock list, and any other id shows leaderboard
 * data fetched through loadLeaderboard. The help and backtest buttons open browser pages built
 * from the current API base URL.
 */
package com.auction.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.auction.app.data.ApiClient
import com.auction.app.ui.theme.AccentBlue
import com.auction.app.ui.theme.AccentYellow
import com.auction.app.ui.theme.DarkBg
import com.auction.app.ui.theme.TextSecondary
import com.auction.app.viewmodel.StockViewModel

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
            onCalendarClick = { viewModel.showCalendar() },
            onLoadClick = { viewModel.requestLoad() },
            onLogClick = { showLog = !showLog },
            onAdminClick = { viewModel.toggleAdminPanel() },
            onHelpClick = {
                val helpUrl = "${ApiClient.currentBase()}/help"
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl)))
            },
            onBacktestClick = {
                val backtestUrl = "${ApiClient.currentBase()}/backtest"
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(backtestUrl)))
            },
            onSwitchAccountClick = { viewModel.showLoginScreen() },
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
                    selected = uiState.viewMode == v.id,
                    accent = if (isMain) AccentYellow else AccentBlue,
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
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // No item keys are given, so cards are tracked by position and a re-sort rebinds
                // cards by index.
                itemsIndexed(sortedStocks) { _, stock ->
                    StockCard(
                        stock = stock,
                        onClick = {
                            viewModel.fetchStockDetail(
                                stockName = stock.name,
                                sectorName = stock.sectorName
                            )
                        }
                    )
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
                isLoading = uiState.leaderboardLoading,
                onRefresh = { viewModel.loadLeaderboard() }
            )
        }
    }

}
