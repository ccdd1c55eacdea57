/*
 * An audio attachment (a voice message) in a chat row: a play/pause button over an ExoPlayer of the
 * file and its duration. The player is prepared as the card shows, so the duration is there before
 * the first play; BrivotorAudioAttachmentCardListener mirrors its playing flag and duration and
 * rewinds it at the end. Playing it pauses an inline video that plays, and the other way round.
 * The card leaving the screen releases the player.
 */
package com.brivotor.app.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

@Composable
fun BrivotorAudioAttachmentCard(url: String, modifier: Modifier = Modifier) {
    val isPlaying = remember(url) { mutableStateOf(false) }
    val durationMs = remember(url) { mutableLongStateOf(0L) }
    val player = rememberAttachmentPlayer(url, url, isPlaying, durationMs)
    Surface(
        modifier.padding(top = 4.dp).widthIn(max = 280.dp),
        shape = RoundedCornerShape(10.dp),
        color = BrivotorColors.bgSurface,
        border = BorderStroke(1.dp, BrivotorColors.border),
    ) {
        Row(Modifier.padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            IconButton(onClick = { togglePlayback(url, player) }) {
                Icon(
                    if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying.value) "Duraklat" else "Oynat",
                    tint = BrivotorColors.textPrimary,
                )
            }
            Text("Sesli mesaj", color = BrivotorColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(formatDurationMs(durationMs.longValue), color = BrivotorColors.textSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * A player of the url for a card or a full-screen view, prepared at once (so the duration is there
 * before the first play); BrivotorAudioAttachmentCardListener mirrors its playing flag and duration.
 * Leaving the screen releases it and ends its turn with the coordinator under key.
 */
@Composable
internal fun rememberAttachmentPlayer(key: String, url: String, isPlaying: MutableState<Boolean>, durationMs: MutableLongState): ExoPlayer {
    val context = LocalContext.current
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
        }
    }
    DisposableEffect(player) {
        val listener = BrivotorAudioAttachmentCardListener(isPlaying, player, durationMs)
        player.addListener(listener)
        VideoPlayerDisposable(key, this, player, listener)
    }
    return player
}

/** Pauses the player, or starts it after pausing the other video or voice message that plays. */
internal fun togglePlayback(key: String, player: ExoPlayer) {
    if (player.isPlaying) return player.pause()
    BrivotorActiveInlineVideoCoordinator.onVideoStarted(key) { player.pause() }
    player.play()
}
