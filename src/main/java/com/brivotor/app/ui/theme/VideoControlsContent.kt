/*
 * Renders the bottom control strip of a full-screen video player: a seek slider, a play/pause
 * button, a position/duration readout, a mute toggle and a playback-speed chip. All state holders
 * come from the caller, so playback state is shared with the surrounding screen. Every interaction
 * first stamps lastTapMs with the current time, then updates the shared state, then pushes the
 * change to the ExoPlayer. Any exception thrown by the player is swallowed, so the state holders
 * can end up ahead of what the player actually did.
 */
package com.brivotor.app.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer

/** The fullscreen video's bottom control bar: progress, playback, sound and speed. */
@OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable
internal fun VideoControlsContent(
    lastTapMs: MutableLongState,
    progress: MutableFloatState,
    durationMs: MutableLongState,
    currentPosMs: MutableLongState,
    exoPlayer: ExoPlayer,
    isMuted: MutableState<Boolean>,
    speedIdx: MutableIntState,
    isPlaying: MutableState<Boolean>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
        // The slider uses its default 0..1 range, so progress is a fraction of the video's length,
        // not a time in milliseconds.
        Slider(
            value = progress.floatValue,
            onValueChange = { v ->
                lastTapMs.longValue = System.currentTimeMillis()
                progress.floatValue = v
                if (durationMs.longValue > 0L) {
                    // Turns the fraction into milliseconds, truncating toward zero; for example,
                    // 0.25 of a 120000 ms video seeks to 30000 ms. When the duration is still 0
                    // (unknown), the thumb moves but no seek happens.
                    val seekTo = (v * durationMs.longValue).toLong()
                    // Set before seeking so the time readout follows the drag at once; it stays
                    // updated even if the seek throws.
                    currentPosMs.longValue = seekTo
                    try {
                        exoPlayer.seekTo(seekTo)
                    } catch (_: Throwable) { }
                }
            },
            modifier = Modifier.fillMaxWidth().height(24.dp).semantics { contentDescription = "Videoda konum" },
            colors =
                SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = Color.White,
                    inactiveTrackColor = BrivotorColors.borderLight
                )
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            IconButton(
                onClick = {
                    lastTapMs.longValue = System.currentTimeMillis()
                    try {
                        // Decides on the player's own isPlaying rather than the isPlaying state,
                        // and this composable never writes that state back.
                        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                    } catch (_: Throwable) { }
                },
                modifier = Modifier.size(32.dp)
            ) {
                // The icon reflects the isPlaying state, so it changes only when the caller
                // updates that state.
                videoPlayPauseIcon(isPlaying)
            }
            Text(
                text =
                    "${formatDurationMs(currentPosMs.longValue)} / ${formatDurationMs(durationMs.longValue)}",
                color = Color.White,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold
            )
            // Takes up all leftover width, pushing the mute button and speed chip to the right
            // edge.
            Spacer(modifier = Modifier.weight(1f))
            IconButton(
                onClick = {
                    lastTapMs.longValue = System.currentTimeMillis()
                    isMuted.value = !isMuted.value
                    try {
                        // Reads the already-toggled flag, so muting sets volume to 0 and unmuting
                        // always restores full volume 1, not any earlier level.
                        exoPlayer.volume = if (isMuted.value) 0f else 1f
                    } catch (_: Throwable) { }
                },
                modifier = Modifier.size(32.dp)
            ) {
                videoMuteIcon(isMuted)
            }
            // The modulo keeps an oversized index inside the list; with four speeds, index 5 would
            // show entry 1.
            val speed = BRIVOTOR_VIDEO_SPEEDS[speedIdx.intValue % BRIVOTOR_VIDEO_SPEEDS.size]
            Surface(
                modifier =
                    Modifier.clip(RoundedCornerShape(7.dp)).clickable {
                        lastTapMs.longValue = System.currentTimeMillis()
                        // Wraps to the first speed after the last one, so repeated taps cycle
                        // through the list.
                        speedIdx.intValue = (speedIdx.intValue + 1) % BRIVOTOR_VIDEO_SPEEDS.size
                        try {
                            // Uses the newly advanced index, and the chip then recomposes with the
                            // new label because speedIdx is observed state.
                            exoPlayer.playbackParameters = PlaybackParameters(BRIVOTOR_VIDEO_SPEEDS[speedIdx.intValue])
                        } catch (_: Throwable) { }
                    },
                shape = RoundedCornerShape(7.dp),
                color = Color(0xFF242424),
                tonalElevation = 0.dp,
                border = BorderStroke(1.dp, BrivotorColors.borderLight)
            ) {
                videoSpeedLabel(speed)
            }
        }
    }
}

/** The playback speeds the speed chip cycles through, normal speed first. */
private val BRIVOTOR_VIDEO_SPEEDS = listOf(1f, 1.25f, 1.5f, 2f)

@Composable
private fun videoPlayPauseIcon(isPlaying: MutableState<Boolean>) {
    Icon(
        if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
        contentDescription = if (isPlaying.value) "Duraklat" else "Oynat",
        tint = Color.White
    )
}

@Composable
private fun videoMuteIcon(isMuted: MutableState<Boolean>) {
    Icon(
        if (isMuted.value) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
        contentDescription = if (isMuted.value) "Sesi aç" else "Sesi kapat",
        tint = Color.White
    )
}

/** "1x", "1.25x", "1.5x", "2x". */
@Composable
private fun videoSpeedLabel(speed: Float) {
    val text = if (speed % 1f == 0f) "${speed.toInt()}x" else "${speed}x"
    Text(text, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/** m:ss, or h:mm:ss from an hour on; a negative time reads 0:00. */
internal fun formatDurationMs(ms: Long): String {
    val total = ms.coerceAtLeast(0L) / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) String.format(java.util.Locale.ROOT, "%d:%02d:%02d", h, m, s) else String.format(java.util.Locale.ROOT, "%d:%02d", m, s)
}
