/*
 * Small shared helpers of the UI: the clipboard, the presence labels, the inline custom status and
 * the hex colours that roles and pills carry as text.
 */
package com.brivotor.app.ui.theme

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.graphics.Color

/** Puts plain text on the system clipboard. */
fun copyText(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
}

/**
 * The presences a user can pick: the value stored and sent, then its visible label. The quick
 * dock draws one tile per entry in this order.
 */
val BRIVOTOR_PRESENCE_OPTIONS = listOf("online" to "Çevrimiçi", "idle" to "Boşta", "dnd" to "Rahatsız Etme", "invisible" to "Görünmez")

/** The label of a presence value; a value outside the list is returned as it is. */
fun statusToTurkish(status: String): String =
    BRIVOTOR_PRESENCE_OPTIONS.firstOrNull { it.first == status }?.second ?: status

/** Emoji and text of a custom status on one line; blank when both are blank. */
fun formatInlineCustomStatus(emoji: String, text: String): String =
    listOf(emoji.trim(), text.trim()).filter { it.isNotEmpty() }.joinToString(" ")

/**
 * Reads "#RRGGBB" (opaque) or "#AARRGGBB"; the "#" may be left out. Anything else, null and blank
 * included, gives the fallback.
 */
fun parseHexColor(hex: String?, fallback: Color): Color {
    val digits = hex?.trim()?.removePrefix("#") ?: return fallback
    if (digits.any { Character.digit(it, 16) < 0 }) return fallback
    val value = digits.toLongOrNull(16) ?: return fallback
    return when (digits.length) {
        6 -> Color(0xFF000000L or value)
        8 -> Color(value)
        else -> fallback
    }
}
