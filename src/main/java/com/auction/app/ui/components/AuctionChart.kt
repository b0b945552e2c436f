/*
 * Draws a three-part chart card from one ChartData: a change-rate line, a mirrored
 * unmatched-volume bar chart and a volume bar chart. Each canvas has the same 4-pixel inset on
 * every side. One hoisted touchIdx is shared by all three charts, so a tap or drag on any chart
 * highlights that index in all of them. It also opens an info box above the charts that shows the
 * time, price, change rate, volume and unmatched volume at that index. Tapping the box sets
 * touchIdx back to -1 and hides it.
 */
package com.auction.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.auction.app.data.ChartData
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.cardBg
import com.auction.app.ui.theme.chgColor
import com.auction.app.ui.theme.darkSurface
import com.auction.app.ui.theme.downGreen
import com.auction.app.ui.theme.flatGray
import com.auction.app.ui.theme.gridLineColor
import com.auction.app.ui.theme.textPrimary
import com.auction.app.ui.theme.upRed
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * 竞价分时图面板: 竞价涨幅曲线 + 未匹配量柱状图 + 成交量柱状图
 * 支持点击/滑动查看详情信息框
 */
@Composable
fun AuctionChartPanel(
    chartData: ChartData,
    resetTrigger: Int = 0,
    modifier: Modifier = Modifier,
) {
    // -1 means nothing is selected. Any other value is an index into the chart lists and is
    // checked against each list before it is used.
    var touchIdx by remember { mutableIntStateOf(-1) }

    // The effect is keyed on the trigger, so each new trigger value clears the selection. The
    // first composition also runs this effect, and the default 0 leaves the selection alone.
    LaunchedEffect(resetTrigger) {
        if (resetTrigger > 0) {
            touchIdx = -1
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBg, RoundedCornerShape(12.dp))
            .padding(8.dp)
    ) {
        // 详情信息框 - 点击隐藏
        if (touchIdx >= 0 && touchIdx < chartData.timeData.size) {
            // The selection is cleared by clicking the box itself; the charts below keep their own
            // gesture handlers.
            Box(modifier = Modifier.clickable { touchIdx = -1 }) {
                ChartInfoOverlay(chartData, touchIdx)
            }
            Spacer(Modifier.height(4.dp))
        }

        // 上半: 竞价涨幅曲线
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .pointerInput(chartData.changeCurve) {
                    // Each gesture sets touchIdx on press and again on every move. It ends when
                    // the pointer lifts or an event has no changes.
                    awaitEachGesture {
                        var change = awaitFirstDown()
                        while (true) {
                            // 按触点横坐标定位最近的数据点
                            val n = chartData.changeCurve.size
                            if (n >= 2) {
                                // This inverts the curve's x mapping, x = 4 + (w-8)·i/(n-1).
                                // Adding 0.5 and truncating then rounds to the nearest point.
                                // Example: w=408, n=5, x=154 gives 150/400·4 = 1.5, then 2.0, so
                                // index 2. coerceIn clamps touches in the padding or past the
                                // edges.
                                val pos = (change.position.x - 4f) / (size.width - 8f) * (n - 1)
                                touchIdx = (pos + 0.5f).toInt().coerceIn(0, n - 1)
                            }
                            // Consuming each change keeps the drag from also reaching other
                            // pointer handlers.
                            change.consume()
                            change = awaitPointerEvent().changes.firstOrNull() ?: break
                            // A release ends the loop, so touchIdx keeps the last point that was
                            // touched.
                            if (!change.pressed) break
                        }
                    }
                }
        ) {
            drawLineChart(
                data = chartData.changeCurve,
                upColor = upRed,
                downColor = downGreen,
                touchIdx = touchIdx,
            )
        }

        Spacer(Modifier.height(4.dp))
        // 中: 未匹配量
        Text("未匹配量", Modifier.padding(start = 4.dp, bottom = 2.dp), fontSize = 11.sp, color = Color(0xFFE0E0E0))
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .pointerInput(chartData.remainBar) {
                    // This uses the same press-and-drag loop as the curve, but it picks a bar slot
                    // instead of the nearest point.
                    awaitEachGesture {
                        var change = awaitFirstDown()
                        while (true) {
                            // 按触点横坐标定位所在柱子
                            val n = chartData.remainBar.size
                            if (n > 0) {
                                val barW = (size.width - 8f) / n
                                // Truncation picks the slot the finger is inside. Example: w=408,
                                // n=4 gives barW=100, and x=250 gives 2.46, so bar 2. This matches
                                // the slot layout in drawBarChartWithColors.
                                touchIdx = ((change.position.x - 4f) / barW).toInt().coerceIn(0, n - 1)
                            }
                            change.consume()
                            change = awaitPointerEvent().changes.firstOrNull() ?: break
                            if (!change.pressed) break
                        }
                    }
                }
        ) {
            drawBarChartWithColors(
                data = chartData.remainBar,
                colors = chartData.remainColor,
                touchIdx = touchIdx,
                mirrored = true,
            )
        }

        Spacer(Modifier.height(4.dp))
        // 下: 成交量
        Text("成交量", Modifier.padding(start = 4.dp, bottom = 2.dp), fontSize = 11.sp, color = Color(0xFFE0E0E0))
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .pointerInput(chartData.volBar) {
                    awaitEachGesture {
                        var change = awaitFirstDown()
                        while (true) {
                            // 按触点横坐标定位所在柱子
                            val n = chartData.volBar.size
                            if (n > 0) {
                                val barW = (size.width - 8f) / n
                                // The volume chart maps x to a bar slot the same way the
                                // unmatched-volume chart does.
                                touchIdx = ((change.position.x - 4f) / barW).toInt().coerceIn(0, n - 1)
                            }
                            change.consume()
                            change = awaitPointerEvent().changes.firstOrNull() ?: break
                            if (!change.pressed) break
                        }
                    }
                }
        ) {
            drawBarChartWithColors(
                data = chartData.volBar,
                colors = chartData.volColor,
                touchIdx = touchIdx,
                mirrored = false,
            )
        }
    }
}

// ==================== 详情信息框叠加层 ====================

@Composable
private fun ChartInfoOverlay(data: ChartData, idx: Int) {
    // idx is already in range for timeData because the caller checks it. The other lists may be
    // shorter, so each lookup falls back to a default.
    val timeRaw = data.timeData.getOrElse(idx) { "" }
    val timeStr = try {
        val ts = timeRaw.toLong()
        // Numeric values above 1e9 are treated as Unix seconds and shown as HH:mm:ss in
        // Asia/Shanghai time. Smaller numbers and strings that fail toLong are shown unchanged.
        if (ts > 1000000000L) {
            // Unix 时间戳, 转为可读时间
            val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            sdf.format(Date(ts * 1000L))
        } else {
            timeRaw
        }
    } catch (e: Exception) {
        timeRaw
    }
    // A missing entry in any of these lists shows as 0.
    val posRate = data.changeCurve.getOrElse(idx) { 0.0 }
    val posPrice = data.priceCurve.getOrElse(idx) { 0.0 }
    val posVol = data.volBar.getOrElse(idx) { 0.0 }
    val posUnmatch = data.remainBar.getOrElse(idx) { 0.0 }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = darkSurface,
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // 时间标题
            Text(
                timeStr,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = accentBlue,
            )
            Spacer(Modifier.height(4.dp))
            Row(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) {
                    InfoLabel("价格", "%.2f".format(posPrice))
                    // Volume and unmatched volume are shown as magnitudes. The sign only chooses
                    // the bar direction and is dropped here.
                    InfoLabel("成交量", "%.0f 手".format(abs(posVol)))
                }
                Column(modifier = Modifier.weight(1f)) {
                    InfoLabelColored(
                        "竞价涨幅",
                        "%s%.2f%%".format(if (posRate > 0) "+" else "", posRate),
                        chgColor(posRate),
                    )
                    InfoLabel("未匹配量", "%.0f".format(abs(posUnmatch)))
                }
            }
        }
    }
}

@Composable
private fun InfoLabel(label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label ", fontSize = 11.sp, color = Color(0xFFE0E0E0))
        Text(value, fontSize = 11.sp, fontWeight = FontWeight.Medium, color = textPrimary)
    }
}

@Composable
private fun InfoLabelColored(label: String, value: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label ", fontSize = 11.sp, color = Color(0xFFE0E0E0))
        Text(value, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = color)
    }
}

// ==================== 颜色代码转换 ====================

private fun colorFromCode(code: Int): Color = when (code) {
    // Code 1 maps to upRed, 2 to downGreen, and every other code maps to flatGray. That includes
    // the 0 used when a color list is shorter than its data.
    1 -> upRed
    2 -> downGreen
    else -> flatGray
}

// ==================== Canvas 绘制辅助 ====================

private fun DrawScope.drawLineChart(
    data: List<Double>,
    upColor: Color,
    downColor: Color,
    touchIdx: Int,
) {
    // At least two points are needed, because x is spread over size-1 intervals.
    if (data.size < 2) return

    val w = size.width
    val h = size.height
    // A max or min of exactly 0 is replaced by 1 or -1, and an equal max and min give range 1.
    // This avoids dividing by zero. Example: data all 0.0 gives max 1, min -1 and range 2, so the
    // flat line sits mid-height.
    val maxV = (data.maxOrNull()?.takeIf { it != 0.0 } ?: 1.0).toFloat()
    val minV = (data.minOrNull()?.takeIf { it != 0.0 } ?: -1.0).toFloat()

    val rangeV = (maxV - minV).let { if (it == 0f) 1f else it }
    val effectiveH = h - 8f

    val curvePath = Path()
    for (i in data.indices) {
        val x = 4f + (w - 8f) * i / (data.size - 1)
        // Larger values are drawn higher. Example: h=88 gives effectiveH=80; with min -1 and range
        // 3, a value of 2 lands at y=4 and -1 lands at y=84.
        val y = 4f + effectiveH * (1f - (data[i].toFloat() - minV) / rangeV)
        if (i == 0) curvePath.moveTo(x, y) else curvePath.lineTo(x, y)
    }

    drawPath(curvePath, upColor, style = Stroke(width = 2f))

    // 涨跌分界线 (0%)
    val zeroY = 4f + effectiveH * (1f - (0f - minV) / rangeV)
    drawLine(gridLineColor, Offset(4f, zeroY), Offset(w - 4f, zeroY), strokeWidth = 1f)

    // 滑动选中指示器
    if (touchIdx in data.indices) {
        // The marker x uses the same formula as the curve vertices, so the vertical line passes
        // exactly through the selected point.
        val vx = 4f + (w - 8f) * touchIdx / (data.size - 1).toFloat()
        drawLine(accentBlue.copy(alpha = 0.6f), Offset(vx, 4f), Offset(vx, h - 4f), strokeWidth = 1.5f)
        val dy = 4f + effectiveH * (1f - (data[touchIdx].toFloat() - minV) / rangeV)
        drawCircle(accentBlue, 4f, Offset(vx, dy))
    }
}

private fun DrawScope.drawBarChartWithColors(
    data: List<Double>,
    colors: List<Int>,
    touchIdx: Int,
    mirrored: Boolean = false,
) {
    if (data.isEmpty()) return

    val w = size.width
    val h = size.height
    // Bars are scaled by the largest magnitude, so negative values draw as tall as positive ones.
    // An all-zero list scales by 1.
    val maxV = (data.maxOf { abs(it) }.takeIf { it != 0.0 } ?: 1.0).toFloat()
    val barW = (w - 8f) / data.size.toFloat()

    for (i in data.indices) {
        val value = data[i]
        val barH = (h - 8f) * (abs(value.toFloat()) / maxV)
        val x = 4f + i * barW
        // Mirrored bars hang down from the top inset, and normal bars rise from the bottom inset.
        val y = if (mirrored) 4f else (h - 4f - barH) // mirrored=向下 (未匹配量), normal=向上 (成交量)
        val fillColor = colorFromCode(colors.getOrElse(i) { 0 })

        // Each bar fills the middle 80% of its slot, which leaves a 10% gap on each side. It is at
        // least 1 pixel tall, so zero values still show as a thin mark.
        drawRect(fillColor, Offset(x + barW * 0.1f, y), Size(barW * 0.8f, maxOf(barH, 1f)))
    }

    // 滑动选中指示器
    if (touchIdx in data.indices) {
        // The marker is centred in the selected slot, the same slot the tap handler found from the
        // touch x.
        val vx = 4f + touchIdx * barW + barW / 2f
        drawLine(accentBlue.copy(alpha = 0.6f), Offset(vx, 4f), Offset(vx, h - 4f), strokeWidth = 1.5f)
    }
}
