/*
 * Serves the active palette's colors through composable getters that read LocalBrivotorPalette on
 * every access. Values therefore follow whichever palette the nearest provider supplies, and these
 * getters can only be read during composition. The status colors are the exception: they are fixed
 * constants, independent of the palette.
 */
package com.brivotor.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Etkin paletin renklerine erişim.
 */
object BrivotorColors {
    /**
     * Each getter re-reads the composition local, so a composable that uses it picks up a palette
     * change on recomposition. Storing the returned Color outside composition would keep the old
     * palette's value.
     */
    val IsLight: Boolean
        @Composable get() = LocalBrivotorPalette.current.isLight

    val BgApp: Color
        @Composable get() = LocalBrivotorPalette.current.bgApp

    val BgDeep: Color
        @Composable get() = LocalBrivotorPalette.current.bgDeep
    val BgPrimary: Color
        @Composable get() = LocalBrivotorPalette.current.bgPrimary
    val BgSurface: Color
        @Composable get() = LocalBrivotorPalette.current.bgSurface
    val BgCard: Color
        @Composable get() = LocalBrivotorPalette.current.bgCard
    val BgBannerFallback: Color
        @Composable get() = LocalBrivotorPalette.current.bgBannerFallback

    val BgHover: Color
        @Composable get() = LocalBrivotorPalette.current.bgHover
    val BgElevated: Color
        @Composable get() = LocalBrivotorPalette.current.bgElevated
    val BgActive: Color
        @Composable get() = LocalBrivotorPalette.current.bgActive

    val Border: Color
        @Composable get() = LocalBrivotorPalette.current.border
    val BorderLight: Color
        @Composable get() = LocalBrivotorPalette.current.borderLight
    val BorderActive: Color
        @Composable get() = LocalBrivotorPalette.current.borderActive

    val TextPrimary: Color
        @Composable get() = LocalBrivotorPalette.current.textPrimary
    val TextSecondary: Color
        @Composable get() = LocalBrivotorPalette.current.textSecondary
    val TextMuted: Color
        @Composable get() = LocalBrivotorPalette.current.textMuted

    val AccentWhite: Color
        @Composable get() = LocalBrivotorPalette.current.accentWhite

    // Status — her iki temada aynı
    val Online = Color(0xFF22C55E)
    val Idle = Color(0xFFA3A3A3)
    val Dnd = Color(0xFFEF4444)
    val Offline = Color(0xFF737373)
}
