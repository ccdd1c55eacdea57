/*
 * Shows the friend-request section heading, followed by the number of entries in incomingRequests.
 */
package com.brivotor.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState

@Composable
internal fun IncomingRequestsHeader(state: AppUiState) {
    // The count is the list size, so an empty list shows (0) rather than hiding the heading.
    Text(
        "ARKADAŞLIK İSTEKLERİ (${state.incomingRequests.size})",
        color = BrivotorColors.textMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold
    )
}
