/*
 * Because the sharing flag is checked first, an onStop that arrives after the share has already
 * ended does nothing.
 */
package com.brivotor.app.voice

import android.media.projection.MediaProjection

/** Stops the local screen share when the system ends the media projection. */
class ProjectionStopCallback(private val manager: VoiceWebRtcManager) :
    MediaProjection.Callback() {
    override fun onStop() {
        if (manager._isLocalScreenSharing.value) {
            manager.stopLocalScreenShare(true)
        }
    }
}
