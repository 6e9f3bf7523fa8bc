package com.dralevan.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Textual ratios + the key digit styles. */
object TextStyles {
    /** initials-avatar glyph text size as a fraction of the avatar size. */
    const val avatarRatio = 0.42f

    /** 44sp JetBrains Mono — the large key numeral. */
    val keyLarge: TextStyle = TextStyle(fontSize = 44.sp, fontFamily = Mono, letterSpacing = 4.sp)
    /** 26sp JetBrains Mono — a single key digit. */
    val keyDigit: TextStyle = TextStyle(fontSize = 26.sp, fontFamily = Mono)
}
