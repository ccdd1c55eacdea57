/*
 * Stores every input of one ChatMessageItemRow call in read-only fields so that the row can be
 * drawn again later by invoking this object in composition; invoke forwards the stored values in
 * declaration order (the changed and mask fields are not passed on). No field is reassigned after
 * construction, so each repeat sees the same message, profiles and callbacks.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.Composable
import com.brivotor.app.model.BotComponent
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.ForumThreadItem
import com.brivotor.app.model.LocaTag
import com.brivotor.app.model.MemberModel
import com.brivotor.app.model.RoleModel
import com.brivotor.app.model.ServerModel
import com.brivotor.app.model.UserProfile
import com.brivotor.app.ui.components.WebOgPreview

// Restart lambda of ChatMessageItemRow: keeps the captured arguments and draws the row with them again.
class ServersAndChatLambda11(
	val chatMessage: ChatMessage,
	val userProfile: UserProfile?,
	val profiles: List<MemberModel>,
	val messages: List<RoleModel>,
	val unreadList: List<ChannelModel>,
	val channelsByCategory: Map<String, String>,
	val isEditing: Boolean,
	val newChannel: Set<String>,
	val dirty: Boolean,
	val newCategory: Set<String>,
	val onSelect: (String) -> Unit,
	val startingEdit: (String) -> Unit,
	val channelPos: suspend (String) -> ServerModel?,
	val categoryPos: suspend (String) -> WebOgPreview?,
	val onMove: (ServerModel, String) -> Unit,
	val forumThreadItem: ForumThreadItem?,
	val selectedForumThreadId: (ForumThreadItem) -> Unit,
	val selectedForumThreadLoading: Boolean,
	val voiceActive: Boolean,
	val selectedChannel: String?,
	val _selectedForumThreadId: Boolean,
	val replyCount: Int,
	val kickText: Boolean,
	val serverProfile: Int,
	val onChannelText: () -> Unit,
	val onChatText: () -> Unit,
	val selectedSubServer: (Int) -> Unit,
	val selectedChatServer: () -> Unit,
	val clearChannel: () -> Unit,
	val onChannelTextChange: (Int) -> Unit,
	val voiceToggle: (ChannelModel) -> Unit,
	val cameraToggle: (LocaTag) -> Unit,
	val forumThread: (String) -> Unit,
	val threadReplyCount: (String) -> Unit,
	val server: (String) -> Unit,
	val showSearch: () -> Unit,
	val searchQuery: (String) -> Unit,
	val profilePopover: (BotComponent) -> Unit,
	val channelName: (Int) -> Unit,
	val mutationCount: () -> Unit,
	val isServerRulesExpanded: () -> Unit,
	val changed: Int,
	val changed1: Int,
	val changed2: Int,
	val changed3: Int,
	val changed4: Int,
	val defaultMask: Int,
	val defaultMask1: Int
) {
	@Composable
	operator fun invoke() {
		// Arguments are matched by position and follow the field order exactly. Many neighbours
		// share a type, such as the () -> Unit or (String) -> Unit callbacks. A reorder on only one side would still compile but would hand values to the
		// wrong parameters.
		ChatMessageItemRow(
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
		)
	}
}
