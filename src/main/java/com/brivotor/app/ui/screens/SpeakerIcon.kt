/*
 * Draws the speaker toggle glyph: a loudspeaker when on, an in-call handset otherwise, always
 * white.
 */
package com.brivotor.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

@Composable
internal fun SpeakerIcon(
    isSpeakerOn: State<Boolean>
) {
    // Reading value here makes the icon recompose whenever the caller flips the state.
    Icon(
        if (isSpeakerOn.value) Icons.AutoMirrored.Filled.VolumeUp else Icons.Filled.PhoneInTalk,
        contentDescription = "Hoparlör", tint = Color.White
    )
}
