/*
 * Shows whether audio goes to the loudspeaker or the earpiece, as a small white icon.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun SpeakerToggleIcon(isSpeakerOn: State<Boolean>) {
    Icon(
        if (isSpeakerOn.value) Icons.AutoMirrored.Filled.VolumeUp else Icons.Default.PhoneInTalk,
        contentDescription = "Hoparlör",
        modifier = Modifier.size(18.dp),
        tint = Color.White
    )
}
