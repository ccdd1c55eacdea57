/*
 * Serves the active palette's colors through composable getters that read LocalBrivotorPalette on
 * every access. Values therefore follow whichever palette the nearest provider supplies, and these
 * getters can only be read during composition. The status colors, gold and white are the exception:
 * they are fixed constants, independent of the palette.
 */
package com.brivotor.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Access to the active palette's colours.
 */
object BrivotorColors {
    /**
     * Each getter re-reads the composition local, so a composable that uses it picks up a palette
     * change on recomposition. Storing the returned Color outside composition would keep the old
     * palette's value.
     */
    val isLight: Boolean
        @Composable get() = LocalBrivotorPalette.current.isLight

    val bgApp: Color
        @Composable get() = LocalBrivotorPalette.current.bgApp

    val bgDeep: Color
        @Composable get() = LocalBrivotorPalette.current.bgDeep
    val bgPrimary: Color
        @Composable get() = LocalBrivotorPalette.current.bgPrimary
    val bgSurface: Color
        @Composable get() = LocalBrivotorPalette.current.bgSurface
    val bgCard: Color
        @Composable get() = LocalBrivotorPalette.current.bgCard
    val bgBannerFallback: Color
        @Composable get() = LocalBrivotorPalette.current.bgBannerFallback

    val bgHover: Color
        @Composable get() = LocalBrivotorPalette.current.bgHover
    val bgElevated: Color
        @Composable get() = LocalBrivotorPalette.current.bgElevated
    val bgActive: Color
        @Composable get() = LocalBrivotorPalette.current.bgActive

    val border: Color
        @Composable get() = LocalBrivotorPalette.current.border
    val borderLight: Color
        @Composable get() = LocalBrivotorPalette.current.borderLight
    val borderActive: Color
        @Composable get() = LocalBrivotorPalette.current.borderActive

    val textPrimary: Color
        @Composable get() = LocalBrivotorPalette.current.textPrimary
    val textSecondary: Color
        @Composable get() = LocalBrivotorPalette.current.textSecondary
    val textMuted: Color
        @Composable get() = LocalBrivotorPalette.current.textMuted

    val accentWhite: Color
        @Composable get() = LocalBrivotorPalette.current.accentWhite

    // Status — the same in both themes
    val online = Color(0xFF22C55E)
    val idle = Color(0xFFA3A3A3)
    val dnd = Color(0xFFEF4444)
    val offline = Color(0xFF737373)

    // Fixed in every palette: the Loca gold and plain white for marks drawn over images and scrims
    val gold = Color(0xFFF5B301)
    val white = Color.White
}
