/*
 * Shows the voice-stage audio-route icon: a loudspeaker glyph when isSpeakerOn is true, otherwise
 * a handset-call glyph.
 */
package com.brivotor.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brivotor.app.ui.theme.BrivotorColors

@Composable
internal fun VoiceStageSpeakerIcon(
    isSpeakerOn: Boolean
) {
    // The tint never changes, so the glyph alone shows the state.
    Icon(
        if (isSpeakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.Default.PhoneInTalk,
        "Hoparlör",
        tint = BrivotorColors.textPrimary
    )
}
