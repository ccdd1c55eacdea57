/*
 * Shows the ongoing call as a card pinned to the top of a full-screen, top-gravity window. Live
 * call data comes from the shared `BrivotorOngoingCallBridge.state` flow, and the intent's title and
 * subtitle extras are passed along only as fallbacks. An elapsed-seconds counter is recomputed
 * every second from the call's start time and formatted as mm:ss. Tapping anywhere outside the
 * card finishes the activity, while taps on the card itself are swallowed.
 */
package com.brivotor.app.notifications

import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivotor.app.ui.theme.BrivotorForcedDarkSurface
import com.brivotor.app.ui.theme.BrivotorTheme
import kotlinx.coroutines.delay

/**
 * Aktif görüşme için üstte açılan küçük popup.
 */
class BrivotorCallPopupActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception from the window layout or gravity calls is swallowed, so the content still
        // renders with the window's default size and position.
        runCatching {
            window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
            )
            window.setGravity(Gravity.TOP)
        }
        // `orEmpty` followed by `ifBlank` maps a null intent, a missing extra and a
        // whitespace-only string all to the default label.
        val intentTitle = intent?.getStringExtra("title").orEmpty().ifBlank { "Sesli Görüşme" }
        val intentSubtitle = intent?.getStringExtra("subtitle").orEmpty().ifBlank { "Görüşme devam ediyor" }

        setContent {
            BrivotorTheme("default") {
                BrivotorForcedDarkSurface {
                val data by BrivotorOngoingCallBridge.state.collectAsState()
                // Keyed on `startedAtMs`, so a new start time resets the counter instead of
                // keeping the old count. For example, a start 125,400 ms ago gives 125 seconds.
                var liveNow by remember(data.startedAtMs) {
                    // A start time later than the device clock yields 0 rather than a negative
                    // duration.
                    mutableLongStateOf(((System.currentTimeMillis() - data.startedAtMs) / 1000L).coerceAtLeast(0L))
                }
                // Geçen süreyi her saniye yeniden hesapla
                LaunchedEffect(data.startedAtMs) {
                    // The loop only stops when the effect's coroutine is cancelled at `delay`,
                    // which happens when the composable leaves composition or `startedAtMs`
                    // changes.
                    while (true) {
                        liveNow = ((System.currentTimeMillis() - data.startedAtMs) / 1000L).coerceAtLeast(0L)
                        delay(1000)
                    }
                }
                // Minutes are not wrapped into hours. For example, 125 gives "02:05" and 3725
                // gives "62:05".
                val durationText = "%02d:%02d".format(liveNow / 60, liveNow % 60)
                val interactionSource = remember { MutableInteractionSource() }
                // The card uses its own interaction source so its clicks stay separate from the
                // backdrop's dismiss handler.
                val cardInteraction  = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .clickable(interactionSource = interactionSource, indication = null) { finish() }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .widthIn(max = 430.dp)
                            .clickable(interactionSource = cardInteraction, indication = null, onClick = {}),
                        shape = RoundedCornerShape(20.dp),
                        color = Color(0xFF191919),
                        tonalElevation = 0.dp,
                        shadowElevation = 18.dp,
                        border = BorderStroke(1.dp, Color(0xFF323232)),
                    ) {
                        CallPopupContent(
                            activity = this@BrivotorCallPopupActivity,
                            data = data,
                            fallbackTitle = intentTitle,
                            durationText = durationText,
                            fallbackSubtitle = intentSubtitle,
                        )
                    }
                }
                }
            }
        }
    }
}
