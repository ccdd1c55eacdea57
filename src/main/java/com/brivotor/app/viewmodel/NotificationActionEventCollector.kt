/*
 * Handles each action that a notification sends into the app. It first acknowledges the event,
 * then waits for the session's auth stage to settle, and only then dispatches on the event type.
 * Call actions go to the view model's call methods. Ongoing-call actions act on whichever of the
 * active DM call or voice channel exists. Open actions reset the visible panes in the shared state
 * before navigating. All reads and writes go through the view model's single _state flow, so later
 * steps in a branch see the changes made by earlier ones.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.notifications.BrivotorAppVisibility
import com.brivotor.app.notifications.BrivotorAppVisibility.ActionEvent
import com.brivotor.app.notifications.BrivotorNotificationHelper
import com.brivotor.app.notifications.BrivotorOngoingCallBridge
import com.brivotor.app.notifications.BrivotorRealtimeService
import com.brivotor.app.voice.BrivotorSoundEngine
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class NotificationActionEventCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<ActionEvent> {
    override suspend fun emit(value: ActionEvent) {
        val event = value
        // ackConsumed runs before the wait, so the event counts as consumed even if the handler
        // then returns without acting.
        BrivotorAppVisibility.ackConsumed()
        // Give the session up to 6 s to leave the booting stage before handling the action.
        var waitedMs = 0L
        // Polling in 80 ms steps allows at most 75 checks. The loop also ends as soon as the stage
        // becomes anything other than BOOTING, not only when it becomes authenticated.
        while (viewModel._state.value.authStage == AuthStage.BOOTING && waitedMs < 6_000L) {
            delay(80L)
            waitedMs += 80L
        }
        // Any stage other than AUTHENTICATED drops the event without feedback, including a stage
        // that is still BOOTING after the limit.
        if (viewModel._state.value.authStage != AuthStage.AUTHENTICATED) return
        when (event) {
            is ActionEvent.AcceptCall -> {
                viewModel.acceptIncomingDmCallFromNotification(
                    callId = event.callId,
                    conversationId = event.conversationId,
                    callerId = event.callerId,
                    isGroup = event.isGroup,
                    callerName = event.callerName,
                    avatarUrl = event.avatarUrl,
                )
            }

            is ActionEvent.DeclineCall -> {
                // Declining stops the ring and removes the incoming-call notification on the
                // device. In state, only the incomingDmCall entry is cleared.
                BrivotorSoundEngine.stopCallRing()
                BrivotorNotificationHelper.cancelIncomingCallNotification(viewModel.appContext())
                viewModel._state.update {
                    it.copy(
                        incomingDmCall = null,
                    )
                }
            }

            is ActionEvent.HangupOngoingVoice -> {
                when {
                    // When both are set, the DM call takes priority, so only it is ended and the
                    // voice channel stays joined.
                    viewModel._state.value.activeDmCall != null -> viewModel.endActiveDmCall()
                    viewModel._state.value.activeVoiceChannel != null -> viewModel.leaveVoiceChannel()
                    else -> {
                        // With no call or channel active, the ongoing-call flag is switched off
                        // and the realtime service is told the call is over, so a leftover ongoing
                        // notification goes.
                        BrivotorOngoingCallBridge.update(false)
                        BrivotorRealtimeService.startOrUpdate(
                            context = viewModel.appContext(),
                            inOngoingVoice = false,
                        )
                    }
                }
            }

            is ActionEvent.ToggleOngoingMute -> {
                // The toggle is ignored when neither a DM call nor a voice channel is active.
                if (viewModel._state.value.activeDmCall != null || viewModel._state.value.activeVoiceChannel != null) {
                    viewModel.toggleVoiceMute()
                }
            }

            is ActionEvent.ToggleOngoingDeafen -> {
                if (viewModel._state.value.activeDmCall != null || viewModel._state.value.activeVoiceChannel != null) {
                    viewModel.toggleVoiceDeafen()
                }
            }

            is ActionEvent.OpenOngoingCallStage -> {
                val activeDm = viewModel._state.value.activeDmCall
                val activeVoice = viewModel._state.value.activeVoiceChannel
                // If neither is active, nothing changes. When both are set, the DM branch again
                // wins.
                when {
                    activeDm != null -> {
                        viewModel._state.update {
                            it.copy(
                                activeTab = MainTab.MESSAGES,
                                showAppSettingsScreen = false,
                                showFriendsScreen = false,
                                showVoiceStageScreen = false,
                                showDmCallScreen = true,
                                isDmProfilePaneOpen = false,
                            )
                        }
                    }

                    activeVoice != null -> {
                        viewModel._state.update {
                            it.copy(
                                activeTab = MainTab.SERVERS,
                                showAppSettingsScreen = false,
                                showFriendsScreen = false,
                                showVoiceStageScreen = true,
                                showDmCallScreen = false,
                                isDmProfilePaneOpen = false,
                            )
                        }
                    }
                }
            }

            is ActionEvent.OpenDmConversation -> {
                viewModel._state.update {
                    it.copy(
                        activeTab = MainTab.MESSAGES,
                        showAppSettingsScreen = false,
                        showFriendsScreen = false,
                        showVoiceStageScreen = false,
                    )
                }
                // Only conversations already loaded into dmConversations can match. Otherwise a
                // positive peer id opens the DM by user, and reloading the list is the last
                // resort.
                val cached =
                    viewModel._state.value.dmConversations.firstOrNull { it.conversationId == event.conversationId }
                if (cached != null) {
                    viewModel.openDmConversation(cached)
                } else if (event.peerUserId > 0) {
                    viewModel.openDmWithUser(event.peerUserId)
                } else {
                    viewModel.loadDmConversations()
                }
            }

            is ActionEvent.OpenServerChannel -> {
                viewModel._state.update {
                    it.copy(
                        activeTab = MainTab.SERVERS,
                        showAppSettingsScreen = false,
                        showFriendsScreen = false,
                        showVoiceStageScreen = false,
                    )
                }
                // Ids of zero or less are treated as absent and skipped.
                if (event.serverId > 0) {
                    viewModel.selectServer(event.serverId)
                }
                if (event.channelId > 0) {
                    // Opening the channel runs in its own coroutine on vmScope, so this collector
                    // returns without waiting for it. selectServer has already been called by the
                    // time it starts.
                    viewModel.vmScope.launch {
                        viewModel.openServerChannelAfterDelay(event)
                    }
                }
            }

            is ActionEvent.OpenFriendsRequests -> {
                viewModel.openFriendsScreen(show = true)
            }
        }
    }
}
