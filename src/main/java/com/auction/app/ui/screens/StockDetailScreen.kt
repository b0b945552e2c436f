/*
 * Renders a detail page for one stock: a top bar with its name, a compact grid of metrics read
 * from StockItem and ChartData, the auction chart panel, and two buttons that pass the stock code
 * to StockLinker. Every way out of the page calls viewModel.closeDetail(): the back arrow, the
 * system back key, or a rightward horizontal swipe. A counter held in remembered state goes up on
 * each tap on the content column and reaches AuctionChartPanel as resetTrigger, so the chart sees
 * a new value per tap.
 */
package com.auction.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.auction.app.R
import com.auction.app.data.ChartData
import com.auction.app.data.StockItem
import com.auction.app.data.StockLinker
import com.auction.app.ui.components.AuctionChartPanel
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.accentPink
import com.auction.app.ui.theme.accentYellow
import com.auction.app.ui.theme.cardBg
import com.auction.app.ui.theme.chgColor
import com.auction.app.ui.theme.darkBg
import com.auction.app.ui.theme.downGreen
import com.auction.app.ui.theme.textPrimary
import com.auction.app.ui.theme.textSecondary
import com.auction.app.ui.theme.upRed
import com.auction.app.viewmodel.StockViewModel

/**
 * The caller's modifier is applied to the inner scrolling Column, not to the Scaffold or the swipe
 * Box, so outer sizing and gestures stay fixed here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockDetailScreen(
    stock: StockItem,
    chartData: ChartData,
    viewModel: StockViewModel,
    modifier: Modifier = Modifier
) {
    val uiState by viewModel.uiState.collectAsState()

    // 重置触摸状态
    var resetTouch by remember { mutableIntStateOf(0) }

    // The padding the Scaffold hands to its content is applied to the Column below, so the
    // scrolled content starts under the top bar rather than behind it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    // 头部只显示名称
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Falls back to the stock code when name is empty.
                        Text(
                            if (stock.name.isNotEmpty()) stock.name else stock.code,
                            color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = {
                        // 左上角返回按钮 → 返回上一页面
                        viewModel.closeDetail()
                    }) {
                        // The second argument is the content description, so screen readers
                        // announce this icon as the back action.
                        Icon(Icons.Default.ArrowBack, "返回", tint = textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardBg)
            )
        },
        containerColor = darkBg
    ) { padding ->
        // Android返回键
        BackHandler {
            // While this screen is in composition, the system back press is consumed here and
            // routed to the view model, so the activity's default back handling does not run.
            viewModel.closeDetail()
        }

        // 左右滑动翻页：水平距离>40px，且 |水平距离| > 2×|垂直距离|
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // These accumulators live inside the pointerInput coroutine keyed on Unit, so
                    // they survive recomposition and are reset only by onDragStart at the
                    // beginning of each drag.
                    var totalX = 0f
                    var totalY = 0f
                    var swiped = false
                    detectDragGestures(
                        onDragStart = { totalX = 0f; totalY = 0f; swiped = false },
                        onDrag = { _, dragAmount ->
                            if (!swiped) {
                                totalX += dragAmount.x
                                totalY += dragAmount.y
                                // Worked cases: totalX 50 and totalY 20 passes both tests (50 > 40
                                // and 50 > 40); totalX 50 and totalY 30 fails the ratio (50 is not
                                // above 60), so deltas keep adding up until it passes or the drag
                                // ends.
                                if (kotlin.math.abs(totalX) > 40f && kotlin.math.abs(totalX) > 2f * kotlin.math.abs(totalY)) {
                                    // Once set, later deltas in the same drag are ignored, so
                                    // closeDetail fires at most once per gesture; a leftward swipe
                                    // also sets the flag but triggers nothing.
                                    swiped = true
                                    if (totalX > 0) {
                                        // 右滑：后退
                                        viewModel.closeDetail()
                                    }
                                }
                            }
                        }
                    )
                }
        ) {
        // The click lambda is remembered so the same instance is passed on every recomposition;
        // each tap increments resetTouch and so changes resetTrigger for the chart.
        Column(
            modifier = modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState())
                .clickable(onClick = remember { { resetTouch++ } })
        ) {
            // 紧凑信息栏
            CompactInfoBar(stock, chartData)

            // 集合竞价图表
            AuctionChartPanel(
                chartData = chartData,
                resetTrigger = resetTouch,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
            )

            // 关联按钮
            LinkButtons(stock)
        }
        }
    }
}

// ========== 压缩股票信息栏 ==========
@Composable
private fun CompactInfoBar(item: StockItem, data: ChartData) {
    Surface(modifier = Modifier.fillMaxWidth(), color = cardBg) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
            // 第1行：评分、开幅、实时、异动
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // Placeholder scores are hidden. A score that parses to 80 or more, such as "85",
                // is shown in upRed; "72" or a non-numeric score is shown in yellow.
                if (item.score.isNotEmpty() && item.score !in listOf("", "未参与", "异常")) {
                    val scN = item.score.toDoubleOrNull()
                    InfoItem("评分", item.score,
                        if (scN != null && scN >= 80) upRed else accentYellow,
                        accentYellow)
                }
                // The format adds an explicit sign and two decimals: 1.5 becomes "+1.50%" and -0.3
                // becomes "-0.30%"; String.format uses the device's default locale for the decimal
                // separator.
                InfoItem("开幅", "%+.2f%%".format(item.auctionChange), chgColor(item.auctionChange))
                InfoItem("实时", "%+.2f%%".format(item.realtimeChange), chgColor(item.realtimeChange))
                InfoItem("异动", "%.1f%%".format(item.anomalyRatio), accentPink)
            }
            Spacer(Modifier.height(4.dp))
            // 第2行：异额、昨收、今开、竞占昨比、换手
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // Rounded to a whole number with a forced sign, so 1234.6 is shown as "+1235".
                InfoItem("异额", "%+.0f".format(item.anomalyAmount), accentYellow, accentYellow)
                InfoItem("昨收", "%.2f".format(data.preClose), textPrimary)
                InfoItem("今开", "%.2f".format(data.openPrice), accentBlue)
                InfoItem("竞占昨比", "%.2f%%".format(data.jzzb), accentYellow)
                InfoItem("换手", "%.1f%%".format(item.auctionTurnover), textPrimary)
            }
            Spacer(Modifier.height(4.dp))
            // 第3行：净额、动比、市值、买额/连板
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // The sign picks the colour: positive in upRed, negative in downGreen, exactly
                // zero in textSecondary; -52.4 is shown as "-52万".
                InfoItem("净额", "%+.0f万".format(item.netAmount),
                    if (item.netAmount > 0) upRed else if (item.netAmount < 0) downGreen else textSecondary)
                InfoItem("动比", "%.2f".format(item.dongBi), textPrimary)
                // The fourth slot of this row shows the buy amount if present, else the board
                // streak, else an empty InfoItem, so the row always lays out four evenly spaced
                // cells.
                InfoItem("市值", "%.1f亿".format(item.floatCap), textPrimary)
                // 有买额时显示买额，否则显示连板
                if (item.ztBuyAmount.isNotEmpty()) InfoItem("买额", item.ztBuyAmount, accentPink)
                else if (item.lianban.isNotEmpty()) InfoItem("连板", item.lianban, accentYellow)
                else InfoItem("", "", textPrimary)
            }
            // 连板/强度信息行
            if (item.lianban.isNotEmpty() || (item.boardStrength.isNotEmpty() && item.boardStrength != "0")) {
                // This row appears only when there is a board streak or a board strength other
                // than empty or "0"; each cell inside repeats the same test separately.
                Spacer(Modifier.height(2.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    if (item.lianban.isNotEmpty()) InfoItem("连板", item.lianban, accentYellow)
                    if (item.boardStrength.isNotEmpty() && item.boardStrength != "0")
                        InfoItem("强度", item.boardStrength, Color(0xFFE0E0E0))
                }
            }
            // 概念
            if (item.concept.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                // The concept text is limited to one line, and with no overflow given, longer text
                // is clipped at the edge.
                Text(item.concept, color = accentYellow, fontSize = 11.sp, maxLines = 1, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Shows a small label above a bold value. An empty label is skipped entirely, which lets
 * InfoItem("", "", ...) act as a blank spacer cell.
 */
@Composable
private fun InfoItem(
    label: String, value: String,
    valueColor: Color, labelColor: Color = Color(0xFFE0E0E0)
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        if (label.isNotEmpty()) {
            Text(label, color = labelColor, fontSize = 10.sp)
        }
        Text(value, color = valueColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

// ========== 关联按钮（同花顺+东财，一行水平排列） ==========
@Composable
private fun LinkButtons(item: StockItem) {
    // The composition's context is captured here because StockLinker needs it inside the click
    // callbacks, which run outside composition.
    val context = LocalContext.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // Both buttons hand only the stock code to StockLinker; the display name is not passed.
        AppIconButton(
            painter = painterResource(R.drawable.icon_ths),
            label = "同花顺",
            onClick = { StockLinker.linkTHS(context, item.code) }
        )
        AppIconButton(
            painter = painterResource(R.drawable.icon_eastmoney),
            label = "东方财富",
            onClick = { StockLinker.linkEastMoney(context, item.code) }
        )
    }
}

/**
 * A vertical icon-plus-caption button; clickable comes before padding in the modifier chain, so
 * taps on the padded margin also trigger onClick.
 */
@Composable
private fun AppIconButton(painter: Painter, label: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painter,
            contentDescription = label,
            modifier = Modifier.size(72.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.height(4.dp))
        Text(label, color = textSecondary, fontSize = 11.sp)
    }
}
