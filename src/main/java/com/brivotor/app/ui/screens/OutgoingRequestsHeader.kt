/*
 * Shows the heading for sent friend requests with the count taken from state.outgoingRequests. The
 * number changes whenever that list's size changes in AppUiState.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState

@Composable
internal fun LazyItemScope.OutgoingRequestsHeader(state: AppUiState) {
    Text("GÖNDERİLEN İSTEKLER (${state.outgoingRequests.size})", color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
}
