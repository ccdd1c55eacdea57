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
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.MainActivity
import com.brivotor.app.ui.theme.BrivotorColors

/**
 * A small popup that opens on top for the active call.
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
                var elapsedSeconds by remember(data.startedAtMs) {
                    // A start time later than the device clock yields 0 rather than a negative
                    // duration.
                    mutableLongStateOf(((System.currentTimeMillis() - data.startedAtMs) / 1000L).coerceAtLeast(0L))
                }
                // Recompute the elapsed time every second
                LaunchedEffect(data.startedAtMs) {
                    // The loop only stops when the effect's coroutine is cancelled at `delay`,
                    // which happens when the composable leaves composition or `startedAtMs`
                    // changes.
                    while (true) {
                        elapsedSeconds = ((System.currentTimeMillis() - data.startedAtMs) / 1000L).coerceAtLeast(0L)
                        delay(1000)
                    }
                }
                // Minutes are not wrapped into hours. For example, 125 gives "02:05" and 3725
                // gives "62:05".
                val durationText = "%02d:%02d".format(elapsedSeconds / 60, elapsedSeconds % 60)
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

/**
 * The popup card: who the call is with and for how long, then the controls the ongoing-call
 * notification offers. Mute, deafen and hang up go through BrivotorCallActionReceiver exactly as
 * the notification's actions do; the stage opens MainActivity on the call.
 */
@Composable
internal fun CallPopupContent(
    activity: BrivotorCallPopupActivity,
    data: OngoingCallLiveSnapshot,
    fallbackTitle: String,
    durationText: String,
    fallbackSubtitle: String,
) {
    fun callAction(action: String) =
        activity.sendBroadcast(Intent(activity, BrivotorCallActionReceiver::class.java).setAction(action))
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = data.avatarUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(44.dp).clip(CircleShape).background(Color(0xFF2A2A2A)),
            )
            Column(Modifier.padding(start = 12.dp)) {
                Text(
                    text = data.title.takeIf { data.active && it.isNotBlank() } ?: fallbackTitle,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = durationText + " · " + (data.subtitle.takeIf { data.active && it.isNotBlank() } ?: fallbackSubtitle),
                    color = BrivotorColors.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PopupCallActionPill(
                icon = if (data.isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                label = "Mikrofon",
                highlighted = data.isMuted,
                isHangup = false,
                onClick = { callAction("com.brivotor.app.ACTION_TOGGLE_MUTE") },
                modifier = Modifier.weight(1f),
            )
            PopupCallActionPill(
                icon = if (data.isDeafened) Icons.Filled.HeadsetOff else Icons.Filled.Headset,
                label = "Kulaklık",
                highlighted = data.isDeafened,
                isHangup = false,
                onClick = { callAction("com.brivotor.app.ACTION_TOGGLE_DEAFEN") },
                modifier = Modifier.weight(1f),
            )
            PopupCallActionPill(
                icon = Icons.Filled.OpenInFull,
                label = "Aç",
                highlighted = false,
                isHangup = false,
                onClick = {
                    activity.startActivity(
                        Intent(activity, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("brivotor_nav_type", "open_ongoing_call"),
                    )
                    activity.finish()
                },
                modifier = Modifier.weight(1f),
            )
            PopupCallActionPill(
                icon = Icons.Filled.CallEnd,
                label = "Bitir",
                highlighted = false,
                isHangup = true,
                onClick = {
                    callAction("com.brivotor.app.ACTION_HANGUP_CALL")
                    activity.finish()
                },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/*
 * Draws one compact call-control button for the call popup: a rounded, bordered surface with an
 * icon above a one-line label. Two flags pick the colors. Hang-up and highlighted both use the dnd
 * theme color for the border and icon, but only hang-up also gives the label that color. The whole
 * surface is clickable and passes taps to the caller's callback.
 */
@Composable
private fun PopupCallActionPill(
    icon: ImageVector,
    label: String,
    highlighted: Boolean,
    isHangup: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // isHangup is tested first, so when both flags are true the fill alpha is .18 rather than .16;
    // a pill with neither flag gets a fixed dark gray fill.
    val containerColor = when {
        isHangup -> BrivotorColors.dnd.copy(alpha = .18f)
        highlighted -> BrivotorColors.dnd.copy(alpha = .16f)
        else -> Color(0xFF222222)
    }
    val stroke = when {
        isHangup || highlighted -> BrivotorColors.dnd.copy(alpha = .48f)
        else -> BrivotorColors.borderLight
    }
    val iconTint = if (isHangup || highlighted) BrivotorColors.dnd else Color.White

    // The clip uses the same 12.dp shape as the Surface and comes before clickable, so the touch
    // ripple stays inside the rounded corners.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = containerColor,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, stroke),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(19.dp),
                tint = iconTint,
            )
            // The label also serves as the icon's content description; one line with an ellipsis
            // keeps a long label from making the pill taller.
            Text(
                text = label,
                color = if (isHangup) BrivotorColors.dnd else Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
