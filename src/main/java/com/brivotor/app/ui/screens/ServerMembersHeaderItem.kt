/*
 * Draws the header row of a lazy member list: a 6 dp spacer, a divider in the border colour, a 4
 * dp spacer, then a small extra-bold muted label whose text ends with the current member count in
 * parentheses, so 3 members gives "(3)". The instance holds the UI state and is called as a lazy
 * item body with the item scope, the composer and a changed bitmask. It either emits that content
 * between trace markers or skips its whole group.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState

internal class ServerMembersHeaderItem(
    private val state: AppUiState,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Skips only when changed masked with 0x11 equals 16 and the composer is skipping. For
        // example, changed = 16 gives 16 and may skip, while changed = 17 gives 17 and always
        // draws. The scope argument is never read.
        if ((changed and 0x11) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    266872249,
                    changed,
                    -1,
                    "com.brivotor.app.ui.screens.ServerMembersManageTab.<anonymous>.<anonymous>.<anonymous> (ServerSettingsScreen.kt:860)"
                )
            }
            composer.runComposable {
                Spacer(modifier = Modifier.height(6.dp))
                HorizontalDivider(color = BrivotorColors.border)
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "SUNUCU \u00dcYELER\u0130 (" + state.members.size + ")",
                    color = BrivotorColors.textMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold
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
