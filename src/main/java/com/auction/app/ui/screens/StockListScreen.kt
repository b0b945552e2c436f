/*
 * Renders a small rounded tab chip for the stock list screen, plus two helpers that read and write
 * a Boolean MutableState. ViewTab takes its background, text color and font weight from the active
 * and locked flags. Clicks always reach onClick, even when locked is true, so the caller decides
 * what a locked tab does.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.darkSurface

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
