/*
 * Supplies building blocks for a stock list screen: LinkChip shows a tappable label in a dark
 * rounded box, and lbCellColor picks a table cell's text color from its column name and parsed
 * numeric value.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.auction.app.ui.theme.AccentBlue
import com.auction.app.ui.theme.DarkSurface
import com.auction.app.ui.theme.DownGreen
import com.auction.app.ui.theme.TextPrimary
import com.auction.app.ui.theme.UpRed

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
    col == "评分" -> Color(0xFFD32F2F)
    col in listOf("竞价涨幅","实时涨幅","收盘涨幅","竞价净额") && num != null -> when {
        // Only nonzero values get colored, e.g. 2.5 gives UpRed and -1.2 gives DownGreen; zero or
        // null num falls to TextPrimary.
        num > 0 -> UpRed; num < 0 -> DownGreen; else -> TextPrimary
    }
    else -> TextPrimary
}
