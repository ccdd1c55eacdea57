/*
 * Supplies the label inside a banner button: white bold 11.5 sp text, padded 12 dp horizontally
 * and 6 dp vertically. Its caption is one of two strings, chosen by whether a custom banner is
 * already set. It is called as a composable with only a composer and a changed mask.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ServerBannerLabel(
    private val hasCustomBanner: Boolean,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Skips only when changed masked with 3 equals 2 and the composer is skipping, so changed
        // = 2 may skip, while 0 or 3 always redraws. hasCustomBanner is fixed per instance, so
        // showing the other caption needs a new instance.
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1934448150,
                    changed,
                    -1,
                    "com.brivotor.app.ui.screens.ServerOverviewTab.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServerSettingsScreen.kt:220)"
                )
            }
            composer.runComposable {
                Text(
                    text = if (hasCustomBanner) "Banner Değiştir" else "Banner Ekle",
                    modifier = Modifier.padding(
                        horizontal = 12.dp,
                        vertical = 6.dp
                    ),
                    color = Color.White,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}

// Runs composable content on an explicitly passed composer.
@Suppress("UNCHECKED_CAST")
private fun Composer.runComposable(content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit).invoke(this, 0)
}
