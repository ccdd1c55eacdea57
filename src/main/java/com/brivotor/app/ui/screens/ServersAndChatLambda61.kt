/*
 * Keeps the sub-server, channel and forum thread lists, the selection values and the moderation
 * callbacks needed for one serversAndChatScreen61 call. invoke supplies a Composer and an Int and
 * then forwards everything. The stored values are fixed at construction and reused on every call.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.Composer
import com.brivotor.app.model.ForumThreadItem

// Restart lambda of a composable: keeps the captured arguments and passes them on together with the composer.
class ServersAndChatLambda61(
	val subServers: List<SubServer>,
	val channels: List<ChatChannel>,
	val safeForumThreads: List<ForumThreadItem>,
	val safeSelectedSubServerId: Int,
	val isLoadingChannels: Boolean,
	val channelText: Int,
	val forumThreadHasMore: List<ForumThreadItem>,
	val selectedChannelId: Int,
	val onRefresh: () -> Unit,
	val selectedSubServerId: (Int) -> Unit,
	val onChannelSelected: (Int) -> Unit,
	val subServer: (Int) -> Unit,
	val onSubServerEdit: (Int) -> Unit,
	val onSubServerDelete: (Int) -> Unit,
	val sendMessage: (String, String) -> Unit,
	val reflectObject: (String, String) -> Unit,
	val stickerManagerUrl: (String) -> Unit,
	val banManaged: (Int, Int) -> Unit,
	val unbanManaged: (Int, Int) -> Unit,
	val updateMemberVoiceMute: (Int) -> Unit,
	val deleteChannel: () -> Unit,
	val closeForumThread: () -> Unit,
	val changed: Int,
	val changed1: Int,
	val changed2: Int,
	val defaultMask: Int
) : Function2<Any?, Any?, Any?> {
	/**
	 * p1 is cast to Composer and p2 to Int. A wrong type or a null p2 makes the cast throw, and
	 * the target's result is returned unchanged.
	 */
	override fun invoke(p1: Any?, p2: Any?): Any? {
		// Arguments are matched by position. Same-typed neighbours, such as changed, changed1 and
		// changed2 or banManaged and unbanManaged, would swap silently if the fields and the
		// target's parameters were reordered on only one side.
		return serversAndChatScreen61(
			subServers,
			channels,
			safeForumThreads,
			safeSelectedSubServerId,
			isLoadingChannels,
			channelText,
			forumThreadHasMore,
			selectedChannelId,
			onRefresh,
			selectedSubServerId,
			onChannelSelected,
			subServer,
			onSubServerEdit,
			onSubServerDelete,
			sendMessage,
			reflectObject,
			stickerManagerUrl,
			banManaged,
			unbanManaged,
			updateMemberVoiceMute,
			deleteChannel,
			closeForumThread,
			changed,
			changed1,
			changed2,
			defaultMask,
			p1 as Composer,
			p2 as Int
		)
	}
}
