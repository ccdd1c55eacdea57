/*
 * Ends an inline video's Compose effect by telling the coordinator this instance is gone, then
 * detaching the listener and releasing the player.
 */
package com.brivotor.app.ui.theme

import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerDisposable(
    private val instanceKey: String,
    private val scope: DisposableEffectScope,
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        BrivotorActiveInlineVideoCoordinator.onVideoReleased(instanceKey)
        // Failures while detaching or releasing are caught and dropped, not thrown out of dispose.
        runCatching {
            player.removeListener(listener)
            player.release()
        }
    }
}
