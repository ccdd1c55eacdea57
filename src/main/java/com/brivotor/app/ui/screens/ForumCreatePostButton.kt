/*
 * Shows the submit button of the create-post dialog. Clicking it sends the title, content and
 * optional attachment held in the MutableState fields to the view model. It also passes a callback
 * that hides the dialog by setting showCreatePostDialog to false.
 */
package com.brivotor.app.ui.screens

import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

internal class ForumCreatePostButton(
    private val state: AppUiState,
    private val vm: AppViewModel,
    private val forumChannel: com.brivotor.app.model.ChannelModel,
    private val postTitle: MutableState<String>,
    private val postContent: MutableState<String>,
    private val postAttachmentUri: MutableState<Uri?>,
    private val showCreatePostDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label switches while state.isBusy is true, the same flag that disables the button.
        BrivotorButton(
            text = if (state.isBusy) "Paylaşılıyor..." else "Gönderiyi Paylaş",
            onClick = remember(vm, forumChannel) { {
                vm.createForumPost(forumChannel.id, postTitle.value, postContent.value, postAttachmentUri.value) { showCreatePostDialog.value = false }
            } },
            enabled = !state.isBusy && postTitle.value.isNotBlank() && (postContent.value.isNotBlank() || postAttachmentUri.value != null),
            danger = false,
            height = 40.dp
        )
    }
}
