/*
 * A Runnable that reposts itself on a background handler. Each pass checks the share and the
 * generation, then moves to the main thread to run the tick script when a JPEG frame is pending.
 */
package com.brivotor.app.voice

import android.os.Handler

/** Asks the engine to tick a screen frame every 85 ms while the local screen share of this session runs. */
class ScreenFramePump(
    private val manager: VoiceWebRtcManager,
    private val activeGen: Int,
    private val bgHandler: Handler
) : Runnable {
    override fun run() {
        if (!manager._isLocalScreenSharing.value || !manager.isActiveSession.get()) return
        // Returning before postDelayed ends the loop, so a pump from an older session stops on its
        // next pass.
        if (activeGen != manager.generation.get()) return
        if (manager.latestScreenJpegBytes.get() != null) {
            manager.runOnMainSafe {
                manager.webView?.let { wv ->
                    if (manager.isBridgeReady && manager._isLocalScreenSharing.value) {
                        try {
                            wv.resumeTimers()
                            wv.evaluateJavascript(
                                "window.BrivotorMobileRtc && window.BrivotorMobileRtc.tickScreenFrame && window.BrivotorMobileRtc.tickScreenFrame();",
                                null
                            )
                        } catch (_: Throwable) {
                        }
                    }
                }
            }
        }
        bgHandler.postDelayed(this, 85L)
    }
}
