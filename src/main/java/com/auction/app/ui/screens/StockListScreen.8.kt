/*
 * Two small private composables for labels and sorting: a plain tag label and a clickable sort
 * chip, both with 11sp text. The chip only reports clicks through onClick, so the caller decides
 * which chip is active and passes that state back in.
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
import com.auction.app.ui.theme.TextSecondary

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
        // Inactive chips always use TextSecondary, whatever activeColor is passed.
        Text(label, color = if (active) activeColor else TextSecondary, fontSize = 11.sp)
    }
}
