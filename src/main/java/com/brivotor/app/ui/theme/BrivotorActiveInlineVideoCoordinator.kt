/*
 * Lets only one inline video play at a time by remembering the active id and its pause callback.
 * Starting a different id pauses the previous video first.
 */
package com.brivotor.app.ui.theme

/**
 * Lets only one inline video play at a time; when a new video
 * starts, the previously active video is paused.
 */
internal object BrivotorActiveInlineVideoCoordinator {
    @Volatile private var activeId: String? = null
    @Volatile private var pauseActiveCallback: (() -> Unit)? = null

    fun onVideoStarted(id: String, pauseSelf: () -> Unit) {
        val prevId = activeId
        val prevPause = pauseActiveCallback
        // Restarting the same id never pauses itself, and runCatching keeps a throwing callback
        // from stopping the new video's registration.
        if (prevId != null && prevId != id) {
            runCatching { prevPause?.invoke() }
        }
        activeId = id
        pauseActiveCallback = pauseSelf
    }

    fun onVideoReleased(id: String) {
        // A stale release, say A after B started, leaves B's state untouched.
        if (activeId == id) {
            activeId = null
            pauseActiveCallback = null
        }
    }
}
