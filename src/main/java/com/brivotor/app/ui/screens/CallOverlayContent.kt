/*
 * Renders the expanded body of a floating call mini panel for either a direct-message call or a
 * voice channel, picking the path by whether activeDmCall is null. A tappable header opens the
 * full call screen, a horizontally scrolling strip shows each member's avatar with speaking and
 * mute state, and a bottom bar sends mute, deafen, speakerphone, open and hang-up actions to
 * AppViewModel. Display state arrives from AppUiState and isSpeakerOn, while the caller-owned
 * miniPanelExpanded flag is the only state this code writes itself, and it does so before each
 * navigation or hang-up call.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.DmCallState
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

/**
 * The caller (CallOverlayPanel) prepares the title, subtitle and member list; the panel only
 * draws them and reads mute and deafen flags from state and the speakerphone flag from the
 * separate isSpeakerOn holder.
 */
@Composable
internal fun CallOverlayContent(
    activeDmCall: DmCallState?,
    model: AppViewModel,
    miniPanelExpanded: MutableState<Boolean>,
    callTitle: String,
    callSubtitle: String,
    popupMembers: List<MiniPopupVoiceMember>,
    animateFrames: Boolean,
    state: com.brivotor.app.viewmodel.AppUiState,
    isSpeakerOn: State<Boolean>
) {
    // Three sections, header, member strip and controls, stacked with 10dp gaps and split by two
    // dividers.
    Column(modifier = Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable {
                // Collapses the panel in the same click that opens the full screen, since the flag
                // belongs to the caller and is not reset here otherwise.
                miniPanelExpanded.value = false
                // A non-null activeDmCall always wins, so when both could apply the DM call screen
                // opens rather than the voice stage; both calls pass true.
                if (activeDmCall != null) model.openDmCallScreen(true)
                else model.openVoiceStage(true)
            },
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed 34dp rounded badge showing which kind of call this is.
            Box(
                modifier = Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFF222222)).border(1.dp, BrivotorColors.border, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Phone icon for a DM call, speaker icon for a voice channel, with the same null
                // test as the click handlers.
                Icon(if (activeDmCall != null) Icons.Filled.Call else Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
            }
            // weight(1f) gives the texts only the width left after the badge and trailing icon, so
            // long titles are cut with an ellipsis and never push the icon out of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(callTitle, color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(callSubtitle, color = BrivotorColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Only this trailing icon has a content description; the other icons pass null.
            Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Sahneyi Aç", modifier = Modifier.size(16.dp), tint = BrivotorColors.textSecondary)
        }

        HorizontalDivider(color = Color(0xFF282828))

        // Scrolls sideways so any number of members fits in a single row; each entry is a fixed
        // 60dp column spaced 10dp apart.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Draws members in the order given; an empty list leaves the strip empty with both
            // dividers still shown.
            popupMembers.forEach { member ->
                Column(modifier = Modifier.width(60.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // BottomEnd alignment places the status badge over the lower right corner of
                    // the avatar.
                    Box(contentAlignment = Alignment.BottomEnd) {
                        // A speaking member gets the online ring colour at 2.2dp, all others the
                        // plain border at 1dp.
                        BrivotorAvatar(
                            url = member.avatarUrl,
                            name = member.displayName,
                            size = 42.dp,
                            frameUrl = member.frameUrl,
                            animationsEnabled = animateFrames,
                            borderColor = if (member.isSpeaking) BrivotorColors.online else BrivotorColors.border,
                            borderWidth = if (member.isSpeaking) 2.2.dp else 1.dp
                        )
                        // One badge covers both states; a member who is muted and deafened gets a
                        // single badge, not two.
                        if (member.isMuted || member.isDeafened) {
                            Box(modifier = Modifier.size(16.dp).clip(CircleShape).background(Color(0xFF191919)).border(1.dp, BrivotorColors.border, CircleShape), contentAlignment = Alignment.Center) {
                                // Deafened takes precedence over muted when choosing the icon, so
                                // a member with both flags shows the headset-off glyph.
                                Icon(if (member.isDeafened) Icons.Filled.HeadsetOff else Icons.Filled.MicOff, contentDescription = null, modifier = Modifier.size(10.dp), tint = BrivotorColors.dnd)
                            }
                        }
                    }
                    Text(
                        when {
                            // The local user is shown with a fixed label instead of their display
                            // name; their label stays bold even when silent.
                            member.isSelf -> "Sen"
                            else -> member.displayName
                        },
                        color = if (member.isSpeaking) Color.White else BrivotorColors.textSecondary,
                        fontSize = 10.5.sp,
                        fontWeight = if (member.isSpeaking || member.isSelf) FontWeight.Bold else FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }

        HorizontalDivider(color = Color(0xFF282828))

        // SpaceBetween spreads the five fixed 40dp buttons across the full width.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Mute button: the tint, background and border all switch to the dnd colour at
            // different alphas while state.isVoiceMuted is true.
            IconButton(onClick = { model.toggleVoiceMute() }, modifier = Modifier.size(40.dp).clip(CircleShape).background(if (state.isVoiceMuted) BrivotorColors.dnd.copy(alpha = 0.2f) else Color(0xFF222222)).border(1.dp, if (state.isVoiceMuted) BrivotorColors.dnd.copy(alpha = 0.6f) else BrivotorColors.border, CircleShape)) {
                Icon(if (state.isVoiceMuted) Icons.Filled.MicOff else Icons.Filled.Mic, contentDescription = null, tint = if (state.isVoiceMuted) BrivotorColors.dnd else Color.White)
            }
            // Deafen button follows the same pattern as mute but reads state.isVoiceDeafened.
            IconButton(onClick = { model.toggleVoiceDeafen() }, modifier = Modifier.size(40.dp).clip(CircleShape).background(if (state.isVoiceDeafened) BrivotorColors.dnd.copy(alpha = 0.2f) else Color(0xFF222222)).border(1.dp, if (state.isVoiceDeafened) BrivotorColors.dnd.copy(alpha = 0.6f) else BrivotorColors.border, CircleShape)) {
                Icon(if (state.isVoiceDeafened) Icons.Filled.HeadsetOff else Icons.Filled.Headset, contentDescription = null, tint = if (state.isVoiceDeafened) BrivotorColors.dnd else Color.White)
            }
            // Speakerphone button reads isSpeakerOn rather than state, and shows the speaker icon
            // when on and the in-call handset icon when off.
            IconButton(onClick = { model.toggleVoiceSpeakerphone() }, modifier = Modifier.size(40.dp).clip(CircleShape).background(if (isSpeakerOn.value) Color(0xFF2A2A2A) else Color(0xFF222222)).border(1.dp, if (isSpeakerOn.value) BrivotorColors.borderLight else BrivotorColors.border, CircleShape)) {
                Icon(if (isSpeakerOn.value) Icons.Filled.Speaker else Icons.Filled.PhoneInTalk, contentDescription = null, tint = Color.White)
            }
            // Same action as tapping the header: collapse the panel, then open the DM call screen
            // or the voice stage.
            IconButton(onClick = { miniPanelExpanded.value = false; if (activeDmCall != null) model.openDmCallScreen(true) else model.openVoiceStage(true) }, modifier = Modifier.size(40.dp).clip(CircleShape).background(Color(0xFF222222)).border(1.dp, BrivotorColors.borderLight, CircleShape)) {
                Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, tint = Color.White)
            }
            // Hang-up collapses the panel first, then ends the DM call when one is active or else
            // leaves the voice channel.
            IconButton(onClick = { miniPanelExpanded.value = false; if (activeDmCall != null) model.endActiveDmCall() else model.leaveVoiceChannel() }, modifier = Modifier.size(40.dp).clip(CircleShape).background(BrivotorColors.dnd.copy(alpha = 0.18f)).border(1.dp, BrivotorColors.dnd.copy(alpha = 0.55f), CircleShape)) {
                Icon(Icons.Filled.CallEnd, contentDescription = null, tint = BrivotorColors.dnd)
            }
        }
    }
}
