/*
 * Where call video shows. WebRtcVideoSurface lends the engine's WebView to the layout and asks the
 * page to show one stream (a remote camera or screen, or the own camera): the video plays inside
 * the page. LocalScreenShareLiveSurface previews the own screen share from the JPEG frames the
 * manager captures for the page.
 */
package com.brivotor.app.voice

import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The engine's view of one stream; black until a session has made the engine. */
@Composable
fun WebRtcVideoSurface(manager: VoiceWebRtcManager, streamKey: String, modifier: Modifier) {
    LaunchedEffect(streamKey) {
        manager.sendEngineCommand(JSONObject().put("cmd", "show_stream").put("gen", manager.generation.get()).put("streamKey", streamKey))
    }
    val view = manager.webView
    if (view == null) {
        Box(modifier.background(Color.Black))
        return
    }
    AndroidView(
        factory = { ctx ->
            FrameLayout(ctx).apply {
                // The WebView lives in one place at a time: the newest surface takes it.
                (view.parent as? ViewGroup)?.removeView(view)
                addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        },
        modifier = modifier.background(Color.Black),
        onRelease = { it.removeView(view) },
    )
}

/** The own screen as it is being shared: the newest captured frame, kept until a newer one comes. */
@Composable
fun LocalScreenShareLiveSurface(manager: VoiceWebRtcManager, streamKey: String, modifier: Modifier) {
    var frame by remember(streamKey) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(streamKey) {
        while (true) {
            manager.latestScreenJpegBytes.get()?.let { bytes ->
                withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }?.let { frame = it.asImageBitmap() }
            }
            delay(60)
        }
    }
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        frame?.let { Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
    }
}
