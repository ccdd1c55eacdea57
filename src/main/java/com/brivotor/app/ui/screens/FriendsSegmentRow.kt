/*
 * Renders two segment chips labelled with friend counts from the UI state; both read and write one
 * caller-owned boolean, so exactly one chip appears selected at any time.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.brivotor.app.ui.theme.BrivotorSegmentChip
import com.brivotor.app.viewmodel.AppUiState

// Toggles the friends list between all friends and online friends only.
@Composable
internal fun FriendsSegmentRow(state: AppUiState, onlineOnly: MutableState<Boolean>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Selected while onlineOnly is false, and tapping it writes false back.
        BrivotorSegmentChip("Tümü (${state.allFriends.size})", !onlineOnly.value, { onlineOnly.value = false })
        BrivotorSegmentChip("Çevrimiçi (${state.onlineFriends.size})", onlineOnly.value, { onlineOnly.value = true })
    }
}
