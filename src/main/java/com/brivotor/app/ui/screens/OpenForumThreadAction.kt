/*
 * Click handler for a forum thread row that asks the view model to open the thread as a channel,
 * passing the forum channel ch along with it.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.ForumThreadItem
import com.brivotor.app.viewmodel.AppViewModel

private class OpenForumThreadAction(
    private val vm: AppViewModel,
    private val ch: ChannelModel,
) : (ForumThreadItem) -> Unit {
    override fun invoke(th: ForumThreadItem) {
        vm.openForumThreadAsChannel(th, ch)
    }
}
