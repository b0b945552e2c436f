/*
 * Renders one leaderboard row as a card. The header shows the rank, code, name and an optional
 * score. Every other column follows as label/value cells, three to a row. Two chips at the bottom
 * open external pages for the row's code. Each cell is found by looking up the column name in
 * columns and taking the same index in row, so the two lists must line up by position.
 */
package com.auction.app.ui.screens

import android.content.Intent
import android.net.Uri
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.auction.app.data.ApiClient
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.accentYellow
import com.auction.app.ui.theme.cardBg
import com.auction.app.ui.theme.textPrimary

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
                    Text(score.text, color = Color(0xFFD32F2F), fontSize = 14.sp, fontWeight = FontWeight.Bold)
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
                LinkChip("同花顺") {
                    // Each chip sends an ACTION_VIEW intent with the code inserted unchanged, here
                    // in the URL path and in the next chip as a query value.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://stockpage.10jqka.com.cn/$code/")))
                }
                Spacer(Modifier.width(8.dp))
                LinkChip("东方财富") {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://so.eastmoney.com/web/s?keyword=$code")))
                }
            }
        }
    }
}
