/*
 * Renders a compact log panel and prepares stock rows for display: a sort helper orders StockItem
 * lists by one of three columns, and a formatter splits eight-character date strings with dashes.
 * The log panel holds no state; the caller owns the message list and empties it through onClear.
 * Sorting always builds a descending order first and reverses it for ascending, so items with
 * equal keys appear in reversed input order when ascending.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.auction.app.data.StockItem
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.darkSurface
import com.auction.app.ui.theme.textMuted
import com.auction.app.ui.theme.textSecondary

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
                    modifier = Modifier.clickable { onClear() },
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

private fun sortStocks(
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
