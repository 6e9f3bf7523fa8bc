package com.dralevan.app.ui.theme

import androidx.compose.ui.unit.dp

/** Component sizing. */
object Sizes {
    val touch = 48.dp        // minimum touch target
    val button = 56.dp       // button height
    val chip = 44.dp         // compact control height
    val iconS = 16.dp
    val iconM = 20.dp
    val iconL = 24.dp
    /**
     * The initials glyph is 0.42 × 44 ≈ 18.5 (TextStyles.avatarRatio).
     */
    val avatar = 44.dp
    val badge = 32.dp        // small badge
    val stepBadge = 36.dp    // step-number badge
    val codeBox = 60.dp      // code cell
    val usageBar = 10.dp
    val bottomBar = 72.dp

    /**
     * With the Shapes ratios, the corners are 0.25 × 88 = 22dp and the inner glyph is 0.74 × 88 ≈
     * 65dp.
     */
    val logoHero = 88.dp     // hero logo tile
    val qr = 232.dp          // QR box
    val keyRing = 260.dp     // key-ring emblem
    val appIcon = 32.dp      // app-icon box
    val pickerList = 360.dp  // max picker-list height
    val dayToken = 36.dp     // usage day token
    val todayRing = 96.dp
    val medal = 56.dp
    val appIconLarge = 40.dp
    val weekChart = 72.dp
}
