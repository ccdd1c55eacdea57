/*
 * The app's theme: the palette picked by the user's "theme_variant" setting reaches BrivotorColors
 * through LocalBrivotorPalette, and Material 3 components get a matching colour scheme.
 */
package com.brivotor.app.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

val LocalBrivotorPalette = staticCompositionLocalOf { BrivotorPalettes.Default }

/** The variant id as the setting holds it ("default", "black", "white"...). */
val LocalBrivotorThemeVariant = staticCompositionLocalOf { "default" }

@Composable
fun BrivotorTheme(themeVariant: String, content: @Composable () -> Unit) {
    val palette = BrivotorPalettes.fromVariant(themeVariant)
    CompositionLocalProvider(
        LocalBrivotorPalette provides palette,
        LocalBrivotorThemeVariant provides themeVariant,
    ) {
        BrivotorMaterialColors(palette, content)
    }
}

/** Content that stays dark whatever the chosen variant, such as the call popup over other apps. */
@Composable
fun BrivotorForcedDarkSurface(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalBrivotorPalette provides BrivotorPalettes.Default) {
        BrivotorMaterialColors(BrivotorPalettes.Default, content)
    }
}

@Composable
private fun BrivotorMaterialColors(palette: BrivotorPalette, content: @Composable () -> Unit) {
    val scheme = if (palette.isLight) {
        lightColorScheme(
            primary = palette.accentWhite, onPrimary = palette.bgApp, background = palette.bgApp,
            onBackground = palette.textPrimary, surface = palette.bgSurface, onSurface = palette.textPrimary,
            surfaceVariant = palette.bgCard, onSurfaceVariant = palette.textSecondary, outline = palette.border,
        )
    } else {
        darkColorScheme(
            primary = palette.accentWhite, onPrimary = palette.bgApp, background = palette.bgApp,
            onBackground = palette.textPrimary, surface = palette.bgSurface, onSurface = palette.textPrimary,
            surfaceVariant = palette.bgCard, onSurfaceVariant = palette.textSecondary, outline = palette.border,
        )
    }
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(LocalContentColor provides palette.textPrimary, content = content)
    }
}
