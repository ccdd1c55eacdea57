/*
 * Immutable colour scheme pairing theme-picker text with the background, border and text colours
 * the UI reads.
 */
package com.brivotor.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Only previewChatHex and isLight have defaults, so a palette that sets neither is dark with a
 * 0xFF191919 chat preview.
 */
data class BrivotorPalette(
    val id: String,
    val title: String,
    val subtitle: String,
    val previewSideHex: Color,
    val previewChatHex: Color = Color(0xFF191919),
    val isLight: Boolean = false,
    val bgApp: Color,
    val bgDeep: Color,
    val bgPrimary: Color,
    val bgSurface: Color,
    val bgCard: Color,
    val bgBannerFallback: Color,
    val bgHover: Color,
    val bgElevated: Color,
    val bgActive: Color,
    val border: Color,
    val borderLight: Color,
    val borderActive: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val accentWhite: Color
)
