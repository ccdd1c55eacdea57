/*
 * Reads a colour written as hex text, as roles and mentions store theirs.
 */
package com.brivotor.app.ui.theme

import androidx.compose.ui.graphics.Color

/** "#RRGGBB" or "#AARRGGBB" (the "#" optional); anything else gives the fallback. */
fun parseHexColor(hex: String?, fallback: Color): Color {
    val digits = hex?.trim()?.removePrefix("#").orEmpty()
    val value = digits.toLongOrNull(16) ?: return fallback
    return when (digits.length) {
        6 -> Color(0xFF000000 or value)
        8 -> Color(value)
        else -> fallback
    }
}
