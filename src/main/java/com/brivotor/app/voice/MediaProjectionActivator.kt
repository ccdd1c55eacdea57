/*
 * Suspends the caller until the realtime service has applied a projection flag of false, using the
 * manager's application context.
 */
package com.brivotor.app.voice

import com.brivotor.app.notifications.BrivotorRealtimeService

/**
 * Marks media projection as inactive in the realtime service and waits for it to take effect.
 */
internal class MediaProjectionActivator(
    private val manager: VoiceWebRtcManager
) {
    suspend fun run() {
        BrivotorRealtimeService.setMediaProjectionActiveAndAwait(manager.appContext, false)
    }
}
