/*
 * Renders one stock as a tappable rounded card whose content comes entirely from a StockItem, laid
 * out in up to four rows. Row one holds the identity fields and a score, row two the auction,
 * realtime and net-amount changes, and row three the buy amount, turnover, anomaly amount and
 * float market value. A fourth row of board, anomaly, strength and concept details is composed
 * only when at least one of those fields carries data. Colours for signed values come from the
 * theme's chgColor mapping or from explicit sign checks.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.auction.app.data.StockItem
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.accentPink
import com.auction.app.ui.theme.accentYellow
import com.auction.app.ui.theme.cardBg
import com.auction.app.ui.theme.chgColor
import com.auction.app.ui.theme.downGreen
import com.auction.app.ui.theme.textMuted
import com.auction.app.ui.theme.textPrimary
import com.auction.app.ui.theme.textSecondary
import com.auction.app.ui.theme.upRed

// Card that shows one stock: its rank, code, name, score, auction and realtime
// changes, and turnover, amount and market value tags.
@Composable
private fun StockCard(item: StockItem, onClick: () -> Unit) {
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
