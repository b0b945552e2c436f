/*
 * Defines the app's fixed Compose color palette and three lookup functions that pick a color from
 * a price change's sign or a one-letter type code. morphColor and morphBgColor key on the same
 * letters, so a new type needs a branch in both.
 */
package com.auction.app.ui.theme

import androidx.compose.ui.graphics.Color

// ============================================================
// 颜色系统
// ============================================================

// 涨跌配色
val UpRed = Color(0xFFD32F2F)
val DownGreen = Color(0xFF2E7D32)
val FlatGray = Color(0xFF9E9E9E)

// 背景色
val DarkBg = Color(0xFF1A1A2E)
val DarkSurface = Color(0xFF16213E)
val CardBg = Color(0xFF1C2128)

// 文字色
val TextPrimary = Color(0xFFE6EDF3)
val TextSecondary = Color(0xFF8B949E)
val TextMuted = Color(0xFF6E7681)

// 强调色
val AccentBlue = Color(0xFF58A6FF)
val AccentYellow = Color(0xFFF9CA24)
val AccentPink = Color(0xFFE91E63)

// 边框色
val BorderColor = Color(0xFF30363D)
val GridLineColor = Color(0xFF21262D)

// 柱状颜色
val BarUp = Color(0xFFF85149)
val BarDown = Color(0xFF3FB950)

// ============================================================
// 类型颜色系统
// ============================================================

// 背景色
val TypeAColor = Color(0xFFFFF0F0)
val TypeBColor = Color(0xFFF0FFF0)
val TypeCColor = Color(0xFFFFF8E1)
val TypeDColor = Color(0xFFF3E5F5)
val TypeEColor = Color(0xFFE3F2FD)
val TypeFColor = Color(0xFFECEFF1)
val TypeGColor = Color(0xFFFFF3E0)

// 颜色徽章
val TypeABadge = Color(0xFFEF5350)
val TypeBBadge = Color(0xFF66BB6A)
val TypeCBadge = Color(0xFFFFCA28)
val TypeDBadge = Color(0xFFAB47BC)
val TypeEBadge = Color(0xFF42A5F5)
val TypeFBadge = Color(0xFF78909C)
val TypeGBadge = Color(0xFFFF7043)

/**
 * Matching is exact and case-sensitive, so "a" or an empty string falls through to FlatGray.
 */
fun morphColor(type: String): Color = when (type) {
    "A" -> TypeABadge
    "B" -> TypeBBadge
    "C" -> TypeCBadge
    "D" -> TypeDBadge
    "E" -> TypeEBadge
    "F" -> TypeFBadge
    "G" -> TypeGBadge
    else -> FlatGray
}

/**
 * Unmatched codes return Color.Transparent, so no tint is drawn behind them.
 */
fun morphBgColor(type: String): Color = when (type) {
    "A" -> TypeAColor
    "B" -> TypeBColor
    "C" -> TypeCColor
    "D" -> TypeDColor
    "E" -> TypeEColor
    "F" -> TypeFColor
    "G" -> TypeGColor
    else -> Color.Transparent
}

// 涨跌颜色函数
fun chgColor(value: Double): Color = when {
    // A rise of 0.5 gives UpRed and -0.5 gives DownGreen; zero, or NaN (which fails both
    // comparisons), gives FlatGray.
    value > 0 -> UpRed
    value < 0 -> DownGreen
    else -> FlatGray
}
