/*
 * Callback that passes a tapped forum thread, together with its parent channel, to
 * vm.openForumThreadAsChannel.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.ForumThreadItem
import com.brivotor.app.viewmodel.AppViewModel

internal class ForumThreadOpener(
    private val vm: AppViewModel,
    private val parent: ChannelModel
) : (ForumThreadItem) -> Unit {
    override fun invoke(thread: ForumThreadItem) {
        vm.openForumThreadAsChannel(thread, parent)
    }
}
