package com.auction.app.ui.theme

// 小写别名（各界面按此名导入），与 Theme.kt 同值；另置一文件，免得与大写名的 getter 同名冲突
val upRed = UpRed
val downGreen = DownGreen
val flatGray = FlatGray
val darkBg = DarkBg
val darkSurface = DarkSurface
val cardBg = CardBg
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textMuted = TextMuted
val accentBlue = AccentBlue
val accentYellow = AccentYellow
val accentPink = AccentPink
val accentGreen = BarDown
val gridLineColor = GridLineColor
