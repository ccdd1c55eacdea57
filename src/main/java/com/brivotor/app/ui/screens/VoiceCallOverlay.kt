/*
 * The call overlay while the user is in a voice channel and not on its stage: a small pill with
 * the channel's name (and the mute and deafen marks) that opens and closes CallOverlayPanel, the
 * card with the members and the call controls. A DM call off its stage gets the same pill, with
 * the call's title and those in the call.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.DmCallState
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

/**
 * Draws up to two pills, one after the other. The DM pill shows when a DM call is active and its
 * screen is hidden. The channel pill shows unless there is no active voice channel or its stage
 * screen is showing.
 */
@Composable
internal fun VoiceCallOverlay(state: AppUiState, vm: AppViewModel, modifier: Modifier) {
    // The DM pill is drawn before the early returns below, so leaving the channel branch never
    // hides it. A DM call and a voice channel can show pills at the same time.
    state.activeDmCall?.let { if (!state.showDmCallScreen) DmCallOverlay(state, vm, modifier, it) }
    val channel = state.activeVoiceChannel ?: return
    if (state.showVoiceStageScreen) return
    // This remember sits after the early returns, so it leaves composition whenever the channel
    // pill is skipped. The panel then comes back collapsed the next time the pill shows.
    val expanded = remember { mutableStateOf(false) }
    // Without a current user, myId is 0, and a member counts as self only if its userId is 0.
    val myId = state.currentUser?.id ?: 0
    val members = channel.voiceUsers.map { p ->
        val self = p.userId == myId
        // For self, speaking is true if either the participant data or local detection says so,
        // and the mute and deafen flags come from local state. A participant who is not self with
        // isSpeaking true but isMuted true shows as not speaking.
        MiniPopupVoiceMember(
            userId = p.userId,
            displayName = p.displayName,
            avatarUrl = p.avatarUrl,
            frameUrl = p.memberFrameUrl,
            isSpeaking = if (self) p.isSpeaking || state.isSelfSpeaking else p.isSpeaking && !p.isMuted,
            isMuted = if (self) state.isVoiceMuted else p.isMuted,
            isDeafened = if (self) state.isVoiceDeafened else p.isDeafened,
            isSelf = self,
        )
    }
    // The server name is blank when no server in state.servers has the channel's serverId.
    val serverName = state.servers.firstOrNull { it.id == channel.serverId }?.name.orEmpty()
    // Passing a null dmCall marks this as a channel call for the panel.
    CallOverlayPill(state, vm, modifier, expanded, channel.name, serverName, members, null)
}

/** The overlay while the user is in a DM call and not on its stage; the members are those in the call. */
@Composable
private fun DmCallOverlay(state: AppUiState, vm: AppViewModel, modifier: Modifier, call: DmCallState) {
    val expanded = remember { mutableStateOf(false) }
    val myId = state.currentUser?.id ?: 0
    // Participants whose id is not in acceptedUserIds are left out of the member list.
    val members = call.participants.filter { it.id in call.acceptedUserIds }.map { p ->
        val self = p.id == myId
        // Members other than self never show as muted or deafened here. Their speaking flag comes
        // only from speakingUserIds.
        MiniPopupVoiceMember(
            userId = p.id,
            displayName = p.displayName,
            avatarUrl = p.avatarUrl,
            frameUrl = p.memberFrameUrl,
            isSpeaking = if (self) state.isSelfSpeaking else p.id in call.speakingUserIds,
            isMuted = self && state.isVoiceMuted,
            isDeafened = self && state.isVoiceDeafened,
            isSelf = self,
        )
    }
    // Only a status of exactly "connected" shows Bağlandı as the subtitle. Any other status string
    // shows Aranıyor....
    CallOverlayPill(state, vm, modifier, expanded, call.title, if (call.status == "connected") "Bağlandı" else "Aranıyor...", members, call)
}

@Composable
private fun CallOverlayPill(state: AppUiState, vm: AppViewModel, modifier: Modifier, expanded: MutableState<Boolean>, title: String, subtitle: String, members: List<MiniPopupVoiceMember>, dmCall: DmCallState?) {
    // The speaker flag is collected as State and handed to the panel, which reads its current
    // value.
    val isSpeakerOn = vm.voiceManager.isSpeakerOn.collectAsState()
    // Because the panel is composed before the pill in an end-aligned column, it opens above the
    // pill.
    Column(modifier.padding(12.dp), horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (expanded.value) {
            CallOverlayPanel(dmCall, vm, expanded, title, subtitle, members, true, state, isSpeakerOn)
        }
        // Each tap toggles the panel. The border turns the online colour while the local user is
        // speaking.
        Surface(
            onClick = { expanded.value = !expanded.value },
            shape = RoundedCornerShape(22.dp),
            color = Color(0xFF191919),
            border = BorderStroke(1.dp, if (state.isSelfSpeaking) BrivotorColors.online else BrivotorColors.border),
            shadowElevation = 8.dp,
        ) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 9.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "Arama Paneli", modifier = Modifier.size(18.dp), tint = BrivotorColors.online)
                Text(title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 160.dp))
                // The mute and deafen marks follow the local user's state only, not other members.
                if (state.isVoiceMuted) Icon(Icons.Filled.MicOff, contentDescription = null, modifier = Modifier.size(16.dp), tint = BrivotorColors.dnd)
                if (state.isVoiceDeafened) Icon(Icons.Filled.HeadsetOff, contentDescription = null, modifier = Modifier.size(16.dp), tint = BrivotorColors.dnd)
            }
        }
    }
}
