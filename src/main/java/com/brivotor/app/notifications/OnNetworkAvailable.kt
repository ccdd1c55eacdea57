package com.brivotor.app.notifications

/**
 * Requests a background socket connection, flagged true when the socket is absent or disconnected.
 * It also polls once while no activity is visible.
 */
suspend fun BrivotorRealtimeService.onNetworkAvailable() {
        connectBackgroundSocketIfNeeded(bgSocket?.connected() != true)
        if (!BrivotorAppVisibility.isActivityVisible.get()) {
            runWakefulPollOnce()
        }
}
