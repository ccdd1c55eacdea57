/*
 * The voice stage: the joined voice channel full screen. A tile per participant (VoiceStageGridItem;
 * a tap on someone sharing their screen watches it, a tap on the watched one stops watching), the
 * watched stream above the tiles, and the call controls: microphone, headset, camera (and its
 * flip), screen share, speaker and leave. The microphone and camera ask for their permission
 * first; screen share asks for the system's capture consent.
 */
package com.brivotor.app.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.brivotor.app.model.VoiceParticipant
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.createFullDisplayCaptureIntent
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel
import com.brivotor.app.voice.LocalScreenShareLiveSurface
import com.brivotor.app.voice.WebRtcVideoSurface

/**
 * Reads the voice manager's flows as Compose state, so the camera, screen-share and speaker
 * buttons and the watched surface recompose when those flows change. Mute, deafen and
 * self-speaking come from the app state instead.
 */
@Composable
internal fun VoiceStageScreen(state: AppUiState, vm: AppViewModel) {
    // While no voice channel is active, the stage emits nothing. Because the return comes first,
    // the BackHandler below is not registered either.
    val channel = state.activeVoiceChannel ?: return
    // System back only closes the stage through openVoiceStage(false) and keeps the call going;
    // leaving is done by the last control button.
    BackHandler { vm.openVoiceStage(false) }
    val context = LocalContext.current
    val manager = vm.voiceManager
    val isSpeakerOn = manager.isSpeakerOn.collectAsState()
    val isLocalCameraOn = manager.isLocalCameraOn.collectAsState()
    val isLocalScreenSharing = manager.isLocalScreenSharing.collectAsState()
    val publications = manager.remotePublications.collectAsState()
    val activeVideoStreams = manager.activeVideoStreams.collectAsState()
    // With no current user, myId falls back to 0. A stream is shown only when watchedStreamUserId
    // is above 0, so ownScreen below can never be true in that case.
    val myId = state.currentUser?.id ?: 0
    // Stays empty when the channel's server is not in state.servers; StageTopBar then hides its
    // subtitle line because it is blank.
    val serverName = state.servers.firstOrNull { it.id == channel.serverId }?.name.orEmpty()
    // The user's own flags show at once; the others' come from the server.
    val participants = channel.voiceUsers.map {
        // Speaking is an OR of the server flag and the local flag. For example, a server false
        // with a local true still lights the user's own tile.
        if (it.userId == myId) it.copy(isMuted = state.isVoiceMuted, isDeafened = state.isVoiceDeafened, isSpeaking = it.isSpeaking || state.isSelfSpeaking) else it
    }

    // The launchers are registered on every composition, as the result API requires. Each one
    // performs the tapped action only once the permission is granted; a denial changes nothing.
    val micPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) vm.toggleVoiceMute() }
    val camPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) vm.toggleLocalCamera() }
    // Sharing starts only when consent returns both RESULT_OK and a non-null Intent, since
    // startScreenShare needs both. A cancelled consent dialog therefore starts nothing.
    val screenCaptureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) vm.startScreenShare(result.resultCode, data)
    }
    // The permission is checked when the button is tapped, not at composition, so a permission
    // changed in system settings is seen on the next tap.
    fun granted(permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    Surface(Modifier.fillMaxSize(), color = BrivotorColors.bgApp) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            StageTopBar(channel.name, serverName) { vm.openVoiceStage(false) }

            if (state.watchedStreamUserId > 0) {
                // All three conditions must hold to draw the local capture surface. Watching one's
                // own camera, or a screen share that has already stopped, falls through to the
                // WebRTC surface.
                val ownScreen = state.watchedStreamUserId == myId && state.watchedStreamSource == "screen" && isLocalScreenSharing.value
                // Padding comes before fillMaxWidth, so on a 360dp-wide screen the box is 336dp
                // wide and, at 16:9, 189dp tall.
                Box(Modifier.padding(12.dp).fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(16.dp))) {
                    if (ownScreen) {
                        LocalScreenShareLiveSurface(manager, "local:screen", Modifier.fillMaxSize())
                    } else {
                        // The stream key has the form "userId:source". For example, user 42's
                        // screen share is "42:screen", the same form memberClickAction passes to
                        // selectVideoStream.
                        WebRtcVideoSurface(manager, "${state.watchedStreamUserId}:${state.watchedStreamSource}", Modifier.fillMaxSize())
                    }
                }
            }

            // VoiceStageGridItem yields a function that draws one tile; it is called below with
            // the grid item scope and the participant's index.
            val tile = VoiceStageGridItem(participants, myId, state.watchedStreamUserId, vm, publications, activeVideoStreams)
            // The grid takes weight(1f) of the height left between the watched stream and the
            // controls. A long participant list therefore scrolls inside the grid while the
            // control row stays put.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Tiles are keyed by userId so each keeps its state as people join or leave.
                // LazyVerticalGrid requires these keys to be unique, so a userId must not appear
                // twice in voiceUsers.
                items(participants.size, key = { participants[it].userId }) { index -> tile(this, index) }
            }

            HorizontalDivider(color = BrivotorColors.border)
            // The row holds six buttons, or seven while the camera is on. It scrolls horizontally
            // when they do not fit a narrow screen and is centred when they do.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The microphone permission is checked on every tap, both muting and unmuting.
                // Without it, the tap only asks for it, and the toggle happens in the launcher's
                // callback.
                StageButton(alert = state.isVoiceMuted, onClick = {
                    if (!granted(Manifest.permission.RECORD_AUDIO)) micPermLauncher.launch(Manifest.permission.RECORD_AUDIO) else vm.toggleVoiceMute()
                }) { VoiceStageMicIcon(state) }
                StageButton(alert = state.isVoiceDeafened, onClick = { vm.toggleVoiceDeafen() }) { VoiceStageHeadsetIcon(state) }
                // Only turning the camera on needs the CAMERA permission; turning it off toggles
                // directly.
                StageButton(active = isLocalCameraOn.value, onClick = {
                    if (!isLocalCameraOn.value && !granted(Manifest.permission.CAMERA)) camPermLauncher.launch(Manifest.permission.CAMERA) else vm.toggleLocalCamera()
                }) { VoiceStageCameraIcon(isLocalCameraOn.value) }
                // The flip button exists only while the local camera is on.
                if (isLocalCameraOn.value) {
                    StageButton(onClick = { vm.switchLocalCameraFacing() }) {
                        Icon(Icons.Filled.Cameraswitch, contentDescription = "Kamerayı Çevir", tint = BrivotorColors.textPrimary)
                    }
                }
                // A tap while sharing stops the share. Otherwise consent is requested only when
                // vm.mayStream() allows it; when it returns false, the tap does nothing here.
                StageButton(active = isLocalScreenSharing.value, onClick = {
                    if (isLocalScreenSharing.value) {
                        vm.stopScreenShare()
                    } else if (vm.mayStream()) {
                        val mpm = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
                        // When the system has no MediaProjectionManager, an error toast is shown
                        // instead of launching consent.
                        if (mpm != null) screenCaptureLauncher.launch(createFullDisplayCaptureIntent(mpm)) else vm.showToast("Bu cihazda ekran paylaşımı desteklenmiyor.", true)
                    }
                }) { VoiceStageScreenShareIcon(isLocalScreenSharing) }
                StageButton(active = isSpeakerOn.value, onClick = { vm.toggleVoiceSpeakerphone() }) { VoiceStageSpeakerIcon(isSpeakerOn.value) }
                // The leave button is always drawn with the alert style.
                StageButton(alert = true, onClick = { vm.leaveVoiceChannel() }) {
                    Icon(Icons.Filled.CallEnd, contentDescription = "Bağlantıyı Kes", tint = BrivotorColors.dnd)
                }
            }
        }
    }
}

/**
 * Alert takes precedence over active. With both true, the button gets the translucent red fill and
 * red border, not the active look.
 */
@Composable
private fun StageButton(active: Boolean = false, alert: Boolean = false, onClick: () -> Unit, content: @Composable () -> Unit) {
    val background = when {
        alert -> BrivotorColors.dnd.copy(alpha = 0.18f)
        active -> BrivotorColors.bgActive
        else -> BrivotorColors.bgHover
    }
    val border = when {
        alert -> BrivotorColors.dnd.copy(alpha = 0.6f)
        active -> BrivotorColors.online
        else -> BrivotorColors.border
    }
    // The button is a 46dp circle; the shape is clipped before the fill and border are drawn so
    // they follow the circle.
    IconButton(onClick = onClick, modifier = Modifier.size(46.dp).clip(CircleShape).background(background).border(1.dp, border, CircleShape)) {
        content()
    }
}

/** A stage tile's tap: watch the participant's screen share, or stop watching the watched one. */
internal fun memberClickAction(isScreenShare: Boolean, isWatched: Boolean, vm: AppViewModel, participant: VoiceParticipant) {
    // isWatched is checked first, so tapping a screen share that is already watched stops watching
    // instead of selecting it again. A tile that is neither watched nor sharing does nothing.
    when {
        isWatched -> vm.selectVideoStream("")
        // For example, participant 7 gives "7:screen", the key VoiceStageScreen later splits back
        // into user and source.
        isScreenShare -> vm.selectVideoStream("${participant.userId}:screen")
    }
}

/** A stage's top bar (the voice stage's, the DM call's): back, the title and the subtitle when there is one. */
@Composable
internal fun StageTopBar(title: String, subtitle: String, onBack: () -> Unit) {
    // The top bar emits two siblings, the Row and the divider below it, so it should sit inside a
    // Column, as it does in VoiceStageScreen.
    Row(Modifier.fillMaxWidth().background(BrivotorColors.bgSurface).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri", tint = BrivotorColors.textPrimary)
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = BrivotorColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Both texts stay on one line with an ellipsis, so a long channel or server name never
            // makes the bar taller.
            if (subtitle.isNotBlank()) Text(subtitle, color = BrivotorColors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    HorizontalDivider(color = BrivotorColors.border)
}
