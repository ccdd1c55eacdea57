/*
 * Keeps one shared snapshot of the current call and publishes each change through state. update
 * rebuilds or resets the whole snapshot, while the two narrower setters only patch flags on an
 * active call.
 */
package com.brivotor.app.notifications

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Keeps the active call's state live; changes are published through a StateFlow.
 */
object BrivotorOngoingCallBridge {
    private val _state = MutableStateFlow(OngoingCallLiveSnapshot())
    val state: StateFlow<OngoingCallLiveSnapshot> = _state.asStateFlow()

    /**
     * Omitted arguments keep their current values, except startedAtMs: null keeps the running
     * start time of an active call, or stamps the current time for a new one, so repeated updates
     * never restart the timer.
     */
    fun update(
        active: Boolean,
        isDmCall: Boolean = _state.value.isDmCall,
        title: String = _state.value.title,
        subtitle: String = _state.value.subtitle,
        avatarUrl: String? = _state.value.avatarUrl,
        isMuted: Boolean = _state.value.isMuted,
        isDeafened: Boolean = _state.value.isDeafened,
        isScreenSharing: Boolean = _state.value.isScreenSharing,
        startedAtMs: Long? = null,
    ) {
        _state.update { current ->
            if (!active) {
                // Inactive resets every field to its default and ignores the other arguments.
                OngoingCallLiveSnapshot()
            } else {
                // Blank title or subtitle falls back to a fixed placeholder text.
                OngoingCallLiveSnapshot(
                    active = true,
                    isDmCall = isDmCall,
                    title = title.ifBlank { "Sesli Görüşme" },
                    subtitle = subtitle.ifBlank { "Bağlantı aktif" },
                    avatarUrl = avatarUrl,
                    isMuted = isMuted,
                    isDeafened = isDeafened,
                    isScreenSharing = isScreenSharing,
                    startedAtMs = startedAtMs ?: if (current.active) current.startedAtMs else System.currentTimeMillis(),
                )
            }
        }
    }

    fun updateAudioFlags(isMuted: Boolean, isDeafened: Boolean) {
        _state.update {
            // Ignored while inactive, so a late flag change cannot alter a reset snapshot.
            if (!it.active) it else it.copy(isMuted = isMuted, isDeafened = isDeafened)
        }
    }

    fun updateScreenSharing(sharing: Boolean) {
        _state.update {
            if (!it.active) it else it.copy(isScreenSharing = sharing)
        }
    }
}
