/*
 * Draws the header row of a lazy member list: a 6 dp spacer, a divider in the border colour, a 4
 * dp spacer, then a small extra-bold muted label whose text ends with the current member count in
 * parentheses, so 3 members gives "(3)". The instance holds the UI state and is called as a lazy
 * item body with the item scope.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState

internal class ServerMembersHeaderItem(
    private val state: AppUiState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column {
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
    }
}
