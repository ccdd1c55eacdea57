/*
 * The DM call full screen (the call stage): a tile per member of the call (DmCallStageItemContent;
 * a tap on someone's screen share or camera watches it), the watched stream above the tiles
 * (DmCallStageFullScreenContent, which can open it over the whole screen), and the call controls
 * (DmCallStageControlRow, whose microphone, camera and screen-capture requests go through the
 * launchers held here). Also the card of a call ringing for the user, with decline and answer.
 */
package com.brivotor.app.ui.screens

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.CallActionIcons
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel
import com.brivotor.app.voice.LocalScreenShareLiveSurface
import com.brivotor.app.voice.WebRtcVideoSurface

@Composable
internal fun DmCallScreen(state: AppUiState, vm: AppViewModel) {
    val call = state.activeDmCall ?: return
    val fullscreenVideoOpen = remember { mutableStateOf(false) }
    BackHandler { if (fullscreenVideoOpen.value) fullscreenVideoOpen.value = false else vm.openDmCallScreen(false) }
    val context = LocalContext.current
    val manager = vm.voiceManager
    val isSpeakerOn = manager.isSpeakerOn.collectAsState()
    val isLocalCameraOn = manager.isLocalCameraOn.collectAsState()
    val isLocalScreenSharing = manager.isLocalScreenSharing.collectAsState()
    val activeVideoStreams = manager.activeVideoStreams.collectAsState()
    val myId = state.currentUser?.id ?: 0

    val micPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) vm.toggleVoiceMute() }
    val camPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) vm.toggleLocalCamera() }
    val screenCaptureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) vm.startScreenShare(result.resultCode, data)
    }

    // Members who left are not shown; the user's own flags and streams show at once.
    val tiles = call.participants.filter { it.id in call.acceptedUserIds || it.id in call.callingUserIds || it.id in call.declinedUserIds }.map { p ->
        val self = p.id == myId
        DmCallGridTile(
            userId = p.id,
            displayName = p.displayName,
            username = p.username,
            avatarUrl = p.avatarUrl,
            frameUrl = p.memberFrameUrl,
            themeUrl = p.memberThemeUrl,
            callStatus = when (p.id) {
                in call.acceptedUserIds -> "connected"
                in call.declinedUserIds -> "declined"
                else -> "calling"
            },
            isSpeaking = if (self) state.isSelfSpeaking else p.id in call.speakingUserIds,
            isMuted = self && state.isVoiceMuted,
            isDeafened = self && state.isVoiceDeafened,
            hasCamera = if (self) isLocalCameraOn.value else "${p.id}:camera" in activeVideoStreams.value,
            hasScreen = if (self) isLocalScreenSharing.value else "${p.id}:screen" in activeVideoStreams.value,
        )
    }
    val selfScreenStreamKey = if (isLocalScreenSharing.value) "local:screen" else null
    val selfCameraStreamKey = if (isLocalCameraOn.value) "local:camera" else null
    val manualSelectedStreamKey = remember { mutableStateOf<String?>(null) }
    // The chosen stream while it is still on.
    val available = tiles.filter { it.userId != myId }.mapNotNull { it.streamKey } + listOfNotNull(selfScreenStreamKey, selfCameraStreamKey)
    val activeStreamKey = manualSelectedStreamKey.value?.takeIf { it in available }
    val activeLabel = tiles.firstOrNull { if (activeStreamKey?.startsWith("local:") == true) it.userId == myId else activeStreamKey?.substringBefore(':') == "${it.userId}" }?.displayName.orEmpty()

    Surface(Modifier.fillMaxSize(), color = BrivotorColors.bgApp) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            StageTopBar(call.title, if (call.status == "connected") "Bağlandı" else "Aranıyor...") { vm.openDmCallScreen(false) }

            if (activeStreamKey != null) {
                Box(Modifier.padding(12.dp).fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(16.dp))) {
                    DmCallStageFullScreenContent(activeStreamKey, selfScreenStreamKey ?: "local:screen", vm, isLocalScreenSharing, fullscreenVideoOpen, activeLabel, myId)()
                }
            }

            val tileContent = DmCallStageItemContent(tiles, myId, if (activeStreamKey != null) 136.dp else 172.dp, selfScreenStreamKey, selfCameraStreamKey, manualSelectedStreamKey, vm, activeStreamKey, tiles, true)
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(
                    tiles.size,
                    key = DmCallStageItemKey({ _, item -> (item as DmCallGridTile).userId }, tiles),
                    // An odd last tile takes the whole row.
                    span = DmCallStageItemSpan({ index, _ -> GridItemSpan(if (tiles.size % 2 == 1 && index == tiles.lastIndex) maxLineSpan else 1) }, tiles),
                    contentType = DmCallStageItemType(tiles),
                ) { index -> tileContent(this, index) }
            }

            HorizontalDivider(color = BrivotorColors.border)
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                DmCallStageControlRow(context, micPermLauncher, vm, state, isLocalCameraOn, camPermLauncher, isLocalScreenSharing, screenCaptureLauncher, isSpeakerOn)
            }
        }
        // The watched stream over the whole screen.
        if (fullscreenVideoOpen.value && activeStreamKey != null) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                if (activeStreamKey == "local:screen") {
                    LocalScreenShareLiveSurface(manager, activeStreamKey, Modifier.fillMaxSize())
                } else {
                    WebRtcVideoSurface(manager, activeStreamKey, Modifier.fillMaxSize())
                }
                IconButton(onClick = { fullscreenVideoOpen.value = false }, modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding()) {
                    Icon(Icons.Filled.Close, contentDescription = "Kapat", tint = Color.White)
                }
            }
        }
    }
}

/** A call ringing for the user, over the app: who calls, decline and answer. */
@Composable
internal fun IncomingDmCallCard(state: AppUiState, vm: AppViewModel, modifier: Modifier) {
    val call = state.incomingDmCall ?: return
    Surface(
        modifier = modifier.statusBarsPadding().padding(12.dp).fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF191919),
        border = BorderStroke(1.dp, Color(0xFF323232)),
        shadowElevation = 18.dp,
    ) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            BrivotorAvatar(call.avatarUrl, call.title, 44.dp, call.memberFrameUrl)
            Column(Modifier.weight(1f)) {
                Text(call.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(if (call.isGroup) "Gelen grup araması" else "Gelen sesli arama", color = BrivotorColors.textSecondary, fontSize = 12.sp)
            }
            IconButton(
                onClick = { vm.declineIncomingDmCall() },
                modifier = Modifier.size(42.dp).clip(CircleShape).background(BrivotorColors.dnd.copy(alpha = 0.18f)).border(1.dp, BrivotorColors.dnd.copy(alpha = 0.55f), CircleShape),
                content = CallActionIcons.declineIcon,
            )
            IconButton(
                onClick = { vm.acceptIncomingDmCall() },
                modifier = Modifier.size(42.dp).clip(CircleShape).background(BrivotorColors.online.copy(alpha = 0.18f)).border(1.dp, BrivotorColors.online.copy(alpha = 0.55f), CircleShape),
                content = CallActionIcons.answerIcon,
            )
        }
    }
}
