/*
 * Videos in the app's own players. BrivotorInlineVideoCard: a video attachment in a chat row, the
 * picture on black with a play/pause button in the middle, its length in a corner and a full-screen
 * button; starting it pauses the other inline video or voice message that plays
 * (BrivotorActiveInlineVideoCoordinator). BrivotorFullscreenVideoPlayer: the video a chat or a
 * search set as fullscreenVideoUrl, over the whole screen with VideoControlsContent, which hides
 * three seconds after the last tap while the video plays (a tap on the picture shows it again);
 * Back or its close button clears the url.
 */
package com.brivotor.app.ui.theme

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

@Composable
fun BrivotorInlineVideoCard(url: String, onFullscreen: (String) -> Unit, modifier: Modifier = Modifier) {
    val isPlaying = remember(url) { mutableStateOf(false) }
    val durationMs = remember(url) { mutableLongStateOf(0L) }
    val player = rememberAttachmentPlayer(url, url, isPlaying, durationMs)
    Box(modifier.padding(top = 4.dp).widthIn(max = 280.dp).fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(Color.Black)) {
        VideoSurface(player, Modifier.fillMaxSize())
        IconButton(onClick = { togglePlayback(url, player) }, modifier = Modifier.align(Alignment.Center)) {
            Icon(
                if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlaying.value) "Videoyu duraklat" else "Videoyu oynat",
                tint = Color.White,
            )
        }
        IconButton(onClick = { player.pause(); onFullscreen(url) }, modifier = Modifier.align(Alignment.TopEnd)) {
            Icon(Icons.Filled.Fullscreen, contentDescription = "Tam ekran", tint = Color.White)
        }
        Text(
            formatDurationMs(durationMs.longValue),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
        )
    }
}

@Composable
internal fun BrivotorFullscreenVideoPlayer(url: MutableState<String?>) {
    val videoUrl = url.value ?: return
    val close = { url.value = null }
    val isPlaying = remember(videoUrl) { mutableStateOf(false) }
    val durationMs = remember(videoUrl) { mutableLongStateOf(0L) }
    val currentPosMs = remember(videoUrl) { mutableLongStateOf(0L) }
    val progress = remember(videoUrl) { mutableFloatStateOf(0f) }
    val isMuted = remember(videoUrl) { mutableStateOf(false) }
    val speedIdx = remember(videoUrl) { mutableIntStateOf(0) }
    val lastTapMs = remember(videoUrl) { mutableLongStateOf(System.currentTimeMillis()) }
    val showControls = remember(videoUrl) { mutableStateOf(true) }
    val key = "fullscreen:$videoUrl"
    val player = rememberAttachmentPlayer(key, videoUrl, isPlaying, durationMs)
    LaunchedEffect(player) {
        togglePlayback(key, player)
        while (true) {
            currentPosMs.longValue = player.currentPosition
            if (durationMs.longValue > 0L) progress.floatValue = (currentPosMs.longValue.toFloat() / durationMs.longValue).coerceIn(0f, 1f)
            delay(250L)
        }
    }
    LaunchedEffect(lastTapMs.longValue, isPlaying.value) {
        delay(3_000L)
        if (isPlaying.value) showControls.value = false
    }
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.fillMaxSize().background(Color.Black).semantics { contentDescription = "Denetimleri göster" }.clickable {
                lastTapMs.longValue = System.currentTimeMillis()
                showControls.value = true
            },
        ) {
            VideoSurface(player, Modifier.align(Alignment.Center).fillMaxWidth().aspectRatio(16f / 9f))
            IconButton(onClick = close, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
                Icon(Icons.Filled.Close, contentDescription = "Kapat", tint = Color.White)
            }
            if (showControls.value) {
                Box(Modifier.align(Alignment.BottomCenter)) {
                    VideoControlsContent(lastTapMs, progress, durationMs, currentPosMs, player, isMuted, speedIdx, isPlaying)
                }
            }
        }
    }
}

/** Where the player draws its picture. */
@Composable
private fun VideoSurface(player: ExoPlayer, modifier: Modifier) {
    AndroidView(factory = { SurfaceView(it).also(player::setVideoSurfaceView) }, modifier)
}
