/*
 * Suspends the caller until the realtime service has applied a projection flag of true, using the
 * manager's application context, so the service holds the media-projection type before capture
 * starts.
 */
package com.brivotor.app.voice

import com.brivotor.app.notifications.BrivotorRealtimeService

/**
 * Marks media projection as active in the realtime service and waits for it to take effect.
 */
internal class MediaProjectionActivator(
    private val manager: VoiceWebRtcManager
) {
    suspend fun run() {
        BrivotorRealtimeService.setMediaProjectionActiveAndAwait(manager.appContext, true)
    }
}
