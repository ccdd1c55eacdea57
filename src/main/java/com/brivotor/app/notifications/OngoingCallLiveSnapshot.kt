package com.brivotor.app.notifications

/**
 * Snapshot of the currently active call, used to render the ongoing call
 * control card.
 */
data class OngoingCallLiveSnapshot(
    val active: Boolean = false,
    val isDmCall: Boolean = false,
    val title: String = "Sesli Görüşme",
    val subtitle: String = "Bağlantı aktif",
    val avatarUrl: String? = null,
    val isMuted: Boolean = false,
    val isDeafened: Boolean = false,
    val isScreenSharing: Boolean = false,
    val startedAtMs: Long = System.currentTimeMillis(),
)
