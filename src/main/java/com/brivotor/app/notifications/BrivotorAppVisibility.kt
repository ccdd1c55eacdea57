/*
 * Shares, process-wide, whether an activity is visible and a stream of actions raised from
 * notifications. Producers call emit, and a collector handles the newest event and then calls
 * ackConsumed so later subscribers do not see it again.
 */
package com.brivotor.app.notifications

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** App-wide activity visibility flag and stream of notification action events. */
object BrivotorAppVisibility {

    /**
     * Atomic so threads can read and set it without locking; starts false.
     */
    val isActivityVisible = AtomicBoolean(false)

    /** User actions triggered from notifications. */
    sealed class ActionEvent {
        data class AcceptCall(
            val callId: Int,
            val conversationId: Int,
            val callerId: Int,
            val isGroup: Boolean,
            val callerName: String,
            val avatarUrl: String,
        ) : ActionEvent()

        data class DeclineCall(
            val callId: Int,
            val conversationId: Int,
        ) : ActionEvent()

        data class OpenDmConversation(
            val conversationId: Int,
            val peerUserId: Int = 0,
        ) : ActionEvent()

        data class OpenServerChannel(
            val serverId: Int,
            val channelId: Int,
        ) : ActionEvent()

        object OpenFriendsRequests : ActionEvent()

        /** Opens the ongoing call stage. */
        object OpenOngoingCallStage : ActionEvent()

        object HangupOngoingVoice : ActionEvent()

        object ToggleOngoingMute : ActionEvent()

        object ToggleOngoingDeafen : ActionEvent()
    }

    /**
     * A replay of one lets a collector that subscribes after an emit still receive the newest
     * event, and 16 extra slots absorb bursts.
     */
    private val _events = MutableSharedFlow<ActionEvent>(
        replay = 1,
        extraBufferCapacity = 16,
    )
    val events: SharedFlow<ActionEvent> = _events.asSharedFlow()

    /**
     * tryEmit never suspends, so any caller may use it; if slow collectors leave the buffer full,
     * the event is dropped.
     */
    fun emit(event: ActionEvent) {
        _events.tryEmit(event)
    }

    /** Clears the replay cache so a consumed event is not re-delivered to new collectors. */
    fun ackConsumed() {
        _events.resetReplayCache()
    }
}
