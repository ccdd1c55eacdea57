/*
 * Callback that forwards a thread item to an optional handler; if the handler is null, invoking
 * does nothing.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ForumThreadItem

internal class ThreadItemOpener(
    private val onOpenThreadItem: ((ForumThreadItem) -> Unit)?
) : (ForumThreadItem) -> Unit {
    override fun invoke(th: ForumThreadItem) {
        onOpenThreadItem?.invoke(th)
    }
}
