/*
 * Callback that passes a tapped forum thread, together with its parent channel ch, to
 * vm.openForumThreadAsChannel.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.ForumThreadItem
import com.brivotor.app.viewmodel.AppViewModel

internal class ForumThreadOpener(
    private val vm: AppViewModel,
    private val ch: ChannelModel
) : (ForumThreadItem) -> Unit {
    override fun invoke(th: ForumThreadItem) {
        vm.openForumThreadAsChannel(th, ch)
    }
}
