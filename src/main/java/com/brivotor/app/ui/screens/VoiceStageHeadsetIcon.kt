/*
 * Draws the voice-stage headset icon, taking both glyph and tint from the one isVoiceDeafened flag
 * in AppUiState, so they always switch together.
 */
package com.brivotor.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState

@Composable
internal fun VoiceStageHeadsetIcon(
    state: AppUiState
) {
    val icon = if (state.isVoiceDeafened) Icons.Default.HeadsetOff else Icons.Default.Headset
    val tint = if (state.isVoiceDeafened) BrivotorColors.dnd else BrivotorColors.textPrimary
    // The description string stays the same in both states; only the glyph and tint change.
    Icon(icon, "Kulaklık", tint = tint)
}
