/*
 * Supplies fixed composable content for a calendar dialog: two text labels for RowScope slots and
 * two chevron icons. As top-level values, each lambda is built once and the same instance is read
 * by every caller.
 */
package com.auction.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.textSecondary

/**
 * Bold 14sp label in the accent color; the RowScope receiver lets it fill row-scoped content slots
 * such as a button's.
 */
internal val `lambda-1`: @Composable RowScope.() -> Unit = {
    Text(
        text = "今日",
        color = accentBlue,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Plain label in the secondary text color with default size and weight.
 */
internal val `lambda-2`: @Composable RowScope.() -> Unit = {
    Text(
        text = "关闭",
        color = textSecondary
    )
}

/**
 * Left chevron with an accessibility description, tinted in the secondary text color.
 */
internal val `lambda-3`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ChevronLeft,
        contentDescription = "上月",
        tint = textSecondary
    )
}

/**
 * Right-pointing counterpart of the previous icon.
 */
internal val `lambda-4`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = "下月",
        tint = textSecondary
    )
}
