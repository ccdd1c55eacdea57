/*
 * Stores every input of one serversAndChatScreen11 call in read-only fields so that the call can
 * be repeated later through the two-argument function interface. A caller supplies only a Composer
 * and an Int. invoke appends those two values after the stored ones and forwards everything in
 * declaration order. No field is reassigned after construction, so each repeat sees the same
 * messages, profiles, callbacks and masks.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.Composer
import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.ForumThreadItem
import com.brivotor.app.model.UserProfile

// Restart lambda of a composable: keeps the captured arguments and passes them on together with the composer.
class ServersAndChatLambda11(
	val chatMessage: ChatMessage,
	val userProfile: UserProfile,
	val profiles: List<UserProfile>,
	val messages: List<ChatMessage>,
	val unreadList: List<UnreadEntry>,
	val channelsByCategory: Map<String, List<String>>,
	val isEditing: Boolean,
	val newChannel: Set<String>,
	val dirty: Boolean,
	val newCategory: Set<String>,
	val onSelect: (String?) -> Unit,
	val startingEdit: (String) -> Unit,
	val channelPos: (String, String) -> Unit,
	val categoryPos: (String, String) -> Unit,
	val onMove: (String, String) -> Unit,
	val forumThreadItem: ForumThreadItem,
	val selectedForumThreadId: (String?) -> Unit,
	val selectedForumThreadLoading: Boolean,
	val voiceActive: Boolean,
	val selectedChannel: String?,
	val _selectedForumThreadId: Boolean,
	val replyCount: Int,
	val kickText: Boolean,
	val serverProfile: Int,
	val onChannelText: () -> Unit,
	val onChatText: () -> Unit,
	val selectedSubServer: (String) -> Unit,
	val selectedChatServer: () -> Unit,
	val clearChannel: () -> Unit,
	val onChannelTextChange: (String) -> Unit,
	val voiceToggle: (Boolean) -> Unit,
	val cameraToggle: (Boolean) -> Unit,
	val forumThread: (ForumThreadItem) -> Unit,
	val threadReplyCount: (Int) -> Unit,
	val server: (String) -> Unit,
	val showSearch: () -> Unit,
	val searchQuery: (String) -> Unit,
	val profilePopover: (String?) -> Unit,
	val channelName: (String) -> Unit,
	val mutationCount: () -> Unit,
	val isServerRulesExpanded: () -> Unit,
	val changed: Int,
	val changed1: Int,
	val changed2: Int,
	val changed3: Int,
	val changed4: Int,
	val defaultMask: Int,
	val defaultMask1: Int
) : Function2<Any?, Any?, Any?> {
	// Function2 types both parameters as Any?, so the casts below carry the real contract. p1 must
	// be a Composer and p2 a non-null Int, or the cast throws before serversAndChatScreen11 runs.
	// The call's result is returned unchanged.
	override fun invoke(p1: Any?, p2: Any?): Any? {
		// Arguments are matched by position and follow the field order exactly. Many neighbours
		// share a type, such as the changed and defaultMask Ints or the (String) -> Unit
		// callbacks. A reorder on only one side would still compile but would hand values to the
		// wrong parameters.
		return serversAndChatScreen11(
			chatMessage,
			userProfile,
			profiles,
			messages,
			unreadList,
			channelsByCategory,
			isEditing,
			newChannel,
			dirty,
			newCategory,
			onSelect,
			startingEdit,
			channelPos,
			categoryPos,
			onMove,
			forumThreadItem,
			selectedForumThreadId,
			selectedForumThreadLoading,
			voiceActive,
			selectedChannel,
			_selectedForumThreadId,
			replyCount,
			kickText,
			serverProfile,
			onChannelText,
			onChatText,
			selectedSubServer,
			selectedChatServer,
			clearChannel,
			onChannelTextChange,
			voiceToggle,
			cameraToggle,
			forumThread,
			threadReplyCount,
			server,
			showSearch,
			searchQuery,
			profilePopover,
			channelName,
			mutationCount,
			isServerRulesExpanded,
			changed,
			changed1,
			changed2,
			changed3,
			changed4,
			defaultMask,
			defaultMask1,
			p1 as Composer,
			p2 as Int
		)
	}
}
