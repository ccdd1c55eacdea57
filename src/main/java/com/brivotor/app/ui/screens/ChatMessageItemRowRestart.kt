/*
 * Stores every input of one ChatMessageItemRow call in read-only fields so that the row can be
 * drawn again later by invoking this object in composition; invoke forwards the stored values in
 * declaration order (the changed and mask fields are not passed on). No field is reassigned after
 * construction, so each repeat sees the same message, members and callbacks.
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
class ChatMessageItemRowRestart(
	val message: ChatMessage,
	val currentUser: UserProfile?,
	val members: List<MemberModel>,
	val roles: List<RoleModel>,
	val channels: List<ChannelModel>,
	val emojiCatalog: Map<String, String>,
	val darkContent: Boolean,
	val joinedServerIds: Set<String>,
	val disableLinkPreviews: Boolean,
	val suppressedUrls: Set<String>,
	val onDismissPreview: (String) -> Unit,
	val onInviteUrlClick: (String) -> Unit,
	val onFetchInviteServer: suspend (String) -> ServerModel?,
	val onFetchLinkPreview: suspend (String) -> WebOgPreview?,
	val onJoinOrOpenInvite: (ServerModel, String) -> Unit,
	val threadItem: ForumThreadItem?,
	val onOpenThread: (ForumThreadItem) -> Unit,
	val groupWithPrevious: Boolean,
	val replyToSelf: Boolean,
	val replyPreviewText: String?,
	val isHighlighted: Boolean,
	val highlightBlinkNonce: Int,
	val animateFrames: Boolean,
	val fontSizeSp: Int,
	val onReply: () -> Unit,
	val onDoubleTap: () -> Unit,
	val onJumpToMessage: (Int) -> Unit,
	val onLongPress: () -> Unit,
	val onAuthorClick: () -> Unit,
	val onMentionClick: (Int) -> Unit,
	val onChannelClick: (ChannelModel) -> Unit,
	val onLocaBadgeClick: (LocaTag) -> Unit,
	val onImageClick: (String) -> Unit,
	val onVideoClick: (String) -> Unit,
	val onToggleReaction: (String) -> Unit,
	val onAddReaction: () -> Unit,
	val onBotButtonClick: (String) -> Unit,
	val onOpenSelectMenu: (BotComponent) -> Unit,
	val onVotePoll: (Int) -> Unit,
	val onDismissEphemeral: () -> Unit,
	val onCopied: () -> Unit,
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
			message,
			currentUser,
			members,
			roles,
			channels,
			emojiCatalog,
			darkContent,
			joinedServerIds,
			disableLinkPreviews,
			suppressedUrls,
			onDismissPreview,
			onInviteUrlClick,
			onFetchInviteServer,
			onFetchLinkPreview,
			onJoinOrOpenInvite,
			threadItem,
			onOpenThread,
			groupWithPrevious,
			replyToSelf,
			replyPreviewText,
			isHighlighted,
			highlightBlinkNonce,
			animateFrames,
			fontSizeSp,
			onReply,
			onDoubleTap,
			onJumpToMessage,
			onLongPress,
			onAuthorClick,
			onMentionClick,
			onChannelClick,
			onLocaBadgeClick,
			onImageClick,
			onVideoClick,
			onToggleReaction,
			onAddReaction,
			onBotButtonClick,
			onOpenSelectMenu,
			onVotePoll,
			onDismissEphemeral,
			onCopied,
		)
	}
}
