/*
 * Mirrors an ExoPlayer's events into Compose state for an audio card: it copies the playing flag,
 * records the duration once the player is ready, and rewinds on completion. It must be registered
 * on the same player it was given.
 */
package com.brivotor.app.ui.theme

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class BrivotorAudioAttachmentCardListener internal constructor(
    private val isPlaying: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val durationMs: MutableLongState,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // Duration is clamped at zero because ExoPlayer reports an unknown duration as a
            // negative value.
            Player.STATE_READY ->
                durationMs.longValue = player.duration.coerceAtLeast(0L)
            // Seeking to zero and pausing lets the next play start from the beginning.
            Player.STATE_ENDED -> {
                player.seekTo(0L)
                player.pause()
            }
            else -> Unit
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }
}
