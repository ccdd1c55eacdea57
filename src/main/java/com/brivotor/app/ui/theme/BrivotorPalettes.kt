/*
 * Defines three fixed palettes, lists them in All and maps a free-form variant string to one of
 * them with fromVariant. All and fromVariant return the same shared instances, so a result can be
 * compared by identity against Default, Black or White. No palette overrides previewChatHex, so
 * the chat preview colour is the same in all three.
 */
package com.brivotor.app.ui.theme

import androidx.compose.ui.graphics.Color

object BrivotorPalettes {
    /**
     * Base dark palette and the fallback of fromVariant; its id "default" is reached only through
     * that fallback, not matched by name.
     */
    val Default = BrivotorPalette(
        id = "default",
        title = "Ana Tema",
        subtitle = "Standart #191919 Brivotor koyu tema görünümü.",
        previewSideHex = Color(0xFF191919),
        bgApp = Color(0xFF191919),
        bgDeep = Color(0xFF191919),
        bgPrimary = Color(0xFF191919),
        bgSurface = Color(0xFF191919),
        bgCard = Color(0xFF191919),
        bgBannerFallback = Color(0xFF202020),
        bgHover = Color(0xFF222222),
        bgElevated = Color(0xFF222222),
        bgActive = Color(0xFF262626),
        border = Color(0xFF282828),
        borderLight = Color(0xFF383838),
        borderActive = Color(0xFF484848),
        textPrimary = Color(0xFFF5F5F5),
        textSecondary = Color(0xFFA3A3A3),
        textMuted = Color(0xFF737373),
        accentWhite = Color(0xFFF5F5F5)
    )

    /**
     * Darker variant: most panels use 0xFF111111 and bgDeep goes below that, while previewChatHex
     * keeps the shared 0xFF191919.
     */
    val Black = BrivotorPalette(
        id = "black",
        title = "Siyah Tema",
        subtitle = "Sadece sohbet alanı #191919 kalır, çevredeki tüm paneller #111111 koyu görünümde olur.",
        previewSideHex = Color(0xFF111111),
        bgApp = Color(0xFF111111),
        bgDeep = Color(0xFF0B0B0B),
        bgPrimary = Color(0xFF111111),
        bgSurface = Color(0xFF111111),
        bgCard = Color(0xFF111111),
        bgBannerFallback = Color(0xFF181818),
        bgHover = Color(0xFF1C1C1C),
        bgElevated = Color(0xFF161616),
        bgActive = Color(0xFF242424),
        border = Color(0xFF242424),
        borderLight = Color(0xFF323232),
        borderActive = Color(0xFF454545),
        textPrimary = Color(0xFFF5F5F5),
        textSecondary = Color(0xFFA3A3A3),
        textMuted = Color(0xFF737373),
        accentWhite = Color(0xFFF5F5F5)
    )

    /**
     * The only palette with isLight set; accentWhite equals textPrimary here, as in the dark
     * palettes, so despite its name it is a dark colour on white.
     */
    val White = BrivotorPalette(
        id = "white",
        title = "Beyaz Tema",
        subtitle = "Sadece sohbet alanı #191919 kalır, çevredeki tüm paneller ve inputlar tamamen beyaz olur.",
        previewSideHex = Color(0xFFFFFFFF),
        isLight = true,
        bgApp = Color(0xFFFFFFFF),
        bgDeep = Color(0xFFF6F7F9),
        bgPrimary = Color(0xFFFFFFFF),
        bgSurface = Color(0xFFFFFFFF),
        bgCard = Color(0xFFFFFFFF),
        bgBannerFallback = Color(0xFFE5E7EB),
        bgHover = Color(0xFFF3F4F6),
        bgElevated = Color(0xFFFFFFFF),
        bgActive = Color(0xFFE5E7EB),
        border = Color(0xFFDFE2E8),
        borderLight = Color(0xFFD5D9E2),
        borderActive = Color(0xFF94A3B8),
        textPrimary = Color(0xFF111827),
        textSecondary = Color(0xFF4B5563),
        textMuted = Color(0xFF6B7280),
        accentWhite = Color(0xFF111827)
    )

    /**
     * The list order is Default, Black, White, and anything that iterates All sees them in that
     * order.
     */
    val All = listOf(Default, Black, White)

    fun fromVariant(variant: String?): BrivotorPalette {
        // Trims and lowercases before matching, so " AMOLED " gives Black; null, blank and unknown
        // strings such as "default" fall to Default.
        return when (variant?.trim()?.lowercase()) {
            "black", "amoled" -> Black
            "white", "light" -> White
            else -> Default
        }
    }
}
