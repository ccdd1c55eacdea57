/*
 * Makes a WebView ignore being hidden while keepMediaAwake is set: any non-visible window or view
 * visibility change is passed to WebView as VISIBLE, so the page is never told it went hidden.
 * Both overrides call super with the possibly replaced value and swallow any throwable.
 */
package com.brivotor.app.voice

import android.content.Context
import android.view.View
import android.webkit.WebView

internal class AlwaysActiveVoiceWebView(context: Context) : WebView(context) {
    /**
     * Volatile, so a write from another thread is seen by the visibility callbacks on the UI
     * thread.
     */
    @Volatile
    var keepMediaAwake: Boolean = false

    override fun onWindowVisibilityChanged(visibility: Int) {
        try {
            if (keepMediaAwake && visibility != View.VISIBLE) {
                super.onWindowVisibilityChanged(View.VISIBLE)
            } else {
                super.onWindowVisibilityChanged(visibility)
            }
        } catch (_: Throwable) {
            // Errors raised while forwarding the visibility change are ignored.
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        try {
            if (keepMediaAwake && visibility != View.VISIBLE) {
                super.onVisibilityChanged(changedView, View.VISIBLE)
            } else {
                super.onVisibilityChanged(changedView, visibility)
            }
        } catch (_: Throwable) {
            // Errors raised while forwarding the visibility change are ignored.
        }
    }
}
