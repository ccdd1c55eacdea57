/*
 * Labels the incoming friend-request list with a live count from state.incomingRequests.size,
 * which is recomputed on every recomposition with a new state.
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
internal fun LazyItemScope.FriendRequestsCountHeader(state: AppUiState) {
    // An empty list still shows the header, with a count of 0.
    Text("GELEN İSTEKLER (${state.incomingRequests.size})", color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
}
