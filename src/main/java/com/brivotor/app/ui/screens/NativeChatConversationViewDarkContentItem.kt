/*
 * Renders one chat message as a lazy-list row, with its date separator, unread divider and reply
 * context. The constructor captures the screen's data, callbacks and shared MutableState holders,
 * and the caller invokes the instance once per item index. Each call works out flags from the
 * message and its neighbour: date change, first unread, grouping, suppressed previews, thread,
 * highlight and reply-to-self. These flags go to ChatMessageItemRow. Callbacks built here write
 * the shared states (edit, reply, input text, action sheet, video, reaction picker, select menu),
 * so the owner of those holders sees each change on recomposition.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.brivotor.app.model.BotComponent
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.ForumThreadItem
import com.brivotor.app.model.LocaTag
import com.brivotor.app.model.MemberModel
import com.brivotor.app.model.RoleModel
import com.brivotor.app.model.ServerModel
import com.brivotor.app.model.UserProfile
import com.brivotor.app.model.extractAttachmentFileName
import com.brivotor.app.ui.components.WebOgPreview
import com.brivotor.app.ui.theme.BrivotorDateSeparatorDivider
import com.brivotor.app.ui.theme.BrivotorNewMessagesRedDivider
import com.brivotor.app.ui.theme.extractMessageDateKey
import com.brivotor.app.ui.theme.formatTurkishDateDividerLabel
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState and MutableIntState parameters are owned by the caller and written from the row
 * callbacks below. Every other parameter is read-only input for a single composition pass.
 */
internal class NativeChatConversationViewDarkContentItem(private val items: List<ChatMessage>, private val messages: List<ChatMessage>, private val resolvedFirstUnreadId: Int, private val isChannel: Boolean, private val suppressedPreviewKeys: Set<String>, private val canManageMessages: Boolean, private val currentUserId: Int, private val currentUser: UserProfile?, private val channelThreads: List<ForumThreadItem>, private val highlightedMsgId: MutableIntState, private val members: List<MemberModel>, private val roles: List<RoleModel>, private val channels: List<ChannelModel>, private val emojiCatalog: Map<String, String>, private val joinedServerIds: Set<String>, private val disableLinkPreviews: Boolean, private val onDismissPreviewUrl: (Int, String, Boolean) -> Unit, private val onInviteUrlClick: (String) -> Unit, private val onFetchInviteServer: suspend (String) -> ServerModel?, private val onFetchLinkPreview: suspend (String) -> WebOgPreview?, private val onJoinOrOpenInvite: (ServerModel, String) -> Unit, private val onOpenThreadItem: (ForumThreadItem) -> Unit, private val animateFrames: Boolean, private val fontSizeSp: Int, private val haptics: HapticFeedback, private val onToggleReaction: (String, ChatMessage) -> Unit, private val hasMoreMessages: Boolean, private val onLoadOlderMessages: () -> Unit, private val coroutineScope: CoroutineScope, private val listState: LazyListState, private val onJumpToMessage: (Int) -> Unit, private val onAuthorClick: (Any?) -> Unit, private val onSwitchToChannel: (ChannelModel) -> Unit, private val onLocaBadgeClick: (LocaTag) -> Unit, private val onImageClick: (String) -> Unit, private val onBotButtonClick: (Int, String) -> Unit, private val onVotePoll: (Int, Int) -> Unit, private val onDismissEphemeral: (ChatMessage) -> Unit, private val onCopiedToast: () -> Unit, private val highlightBlinkNonce: MutableIntState, private val editingTarget: MutableState<ChatMessage?>, private val replyTarget: MutableState<ChatMessage?>, private val inputText: MutableState<String>, private val actionSheetMessage: MutableState<ChatMessage?>, private val fullscreenVideoUrl: MutableState<String?>, private val reactionPickerTargetMsgId: MutableState<Int?>, private val activeSelectMenuSheet: MutableState<Pair<Int, BotComponent>?>) {
    // The index must be valid for items, and when it is above zero it must also be valid for
    // messages, since the previous entry is read from there.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val message = items[index]
        val prevMessage = if (index > 0) messages[index - 1] else null
        val curDate = extractMessageDateKey(message.createdAt)
        val prevDate = extractMessageDateKey(prevMessage?.createdAt)
        // At the first index prevMessage is null, so the separator shows whenever the current key
        // is non-empty. A message whose date key is empty never gets a separator.
        val showDateSeparator = curDate.isNotEmpty() && curDate != prevDate
        // A resolvedFirstUnreadId of zero or below turns the unread divider off for every row.
        val showNewMessageDivider = resolvedFirstUnreadId > 0 && message.id == resolvedFirstUnreadId
        // Grouping is only tried when neither divider is drawn, so a grouped row never sits
        // directly under a separator or the unread line.
        val groupWithPrevious = !showDateSeparator && !showNewMessageDivider && shouldGroupWithPrevious(prevMessage, message)
        val previewScopePrefix = if (isChannel) "channel" else "dm"
        // The set is rebuilt only when the scope, message id, stored suppression keys or the
        // message's suppressEmbeds flag change.
        val messageSuppressedUrls = remember(
            previewScopePrefix,
            message.id,
            suppressedPreviewKeys,
            message.suppressEmbeds
        ) {
            if (message.suppressEmbeds) {
                // "*" hides every link preview of the message
                setOf("*")
            } else {
                // Keys are stored as scope:id:url. For channel message 42, the key "channel:42:X"
                // matches the prefix "channel:42:" and yields "X". Keys for other messages or for
                // the dm scope are dropped.
                val prefix = "$previewScopePrefix:${message.id}:"
                suppressedPreviewKeys
                    .filter { it.startsWith(prefix) }
                    .map { it.removePrefix(prefix) }
                    .toSet()
            }
        }
        // Managers, the message's own author (only with a positive current id) and users whose
        // role string is admin qualify. The flag is not checked here; it is forwarded to
        // onDismissPreviewUrl along with the url.
        val canDismissPreviews = canManageMessages ||
            (currentUserId > 0 && message.userId == currentUserId) ||
            currentUser?.role == "admin"
        // Threads are looked up only for channel messages with a positive id. The first thread
        // whose parentMessageId equals the id is used.
        val threadItem = if (isChannel && message.id > 0) {
            channelThreads.firstOrNull { it.parentMessageId == message.id }
        } else null
        // Requiring a positive value lets zero mean that no row is highlighted.
        val isHighlighted = highlightedMsgId.value > 0 && highlightedMsgId.value == message.id
        // The quoted message is found only if it is already in the loaded messages list; otherwise
        // replyToMessage is null.
        val replyToMessage = if (message.replyToId != null && message.replyToId > 0) {
            messages.find { it.id == message.replyToId }
        } else null
        // Checks run in order: the stored reply user id, then a case-insensitive match on the
        // non-blank reply author username, then the author of the resolved quoted message. Without
        // a current user the result is always false.
        val replyToSelf = when {
            currentUser == null -> false
            message.replyToUserId > 0 && message.replyToUserId == currentUser.id -> true
            message.replyAuthorUsername?.let { it.isNotBlank() && it.equals(currentUser.username, ignoreCase = true) } == true -> true
            replyToMessage?.userId == currentUser.id -> true
            else -> false
        }
        // A preview is built only when the message has no replyContent of its own and the quoted
        // message is loaded. Blank or whitespace-only content falls back to the first attachment's
        // file name.
        val replyPreviewText = if (message.replyContent.isNullOrBlank() && replyToMessage != null) {
            replyToMessage.content.trim().takeIf { it.isNotEmpty() }
                ?: extractAttachmentFileName(replyToMessage.attachmentUrls.firstOrNull())
        } else null
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (showDateSeparator) {
                BrivotorDateSeparatorDivider(formatTurkishDateDividerLabel(curDate))
            }
            if (showNewMessageDivider) {
                BrivotorNewMessagesRedDivider()
            }
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // Arguments are positional, so their order must match ChatMessageItemRow's
                // parameter list exactly. The remember-wrapped handlers are recreated only when
                // their message or callback key changes.
                ChatMessageItemRow(
                        message,
                        currentUser,
                        members,
                        roles,
                        channels,
                        emojiCatalog,
                        true,
                        joinedServerIds,
                        disableLinkPreviews,
                        messageSuppressedUrls,
                        { previewUrl ->
                            onDismissPreviewUrl(message.id, previewUrl, canDismissPreviews)
                        },
                        onInviteUrlClick,
                        onFetchInviteServer,
                        onFetchLinkPreview,
                        onJoinOrOpenInvite,
                        threadItem,
                        remember(onOpenThreadItem) { ThreadItemOpener(onOpenThreadItem) },
                        groupWithPrevious,
                        replyToSelf,
                        replyPreviewText,
                        isHighlighted,
                        highlightBlinkNonce.value,
                        animateFrames,
                        fontSizeSp,
                        {
                            // Editing is cleared before the reply is set, so reply and edit modes
                            // are never active together.
                            editingTarget.value = null
                            replyTarget.value = message
                        },
                        {
                            // Haptic feedback fires before either branch runs.
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            // For the user's own message this enters edit mode and copies the text
                            // into the input. For anyone else's message it toggles a heart
                            // reaction instead.
                            if (currentUserId > 0 && message.userId == currentUserId) {
                                replyTarget.value = null
                                editingTarget.value = message
                                inputText.value = message.content
                            } else {
                                onToggleReaction("❤️", message)
                            }
                        },
                        // The list has no row above the messages, so no paging offset (null).
                        JumpToMessageHandler(messages, hasMoreMessages, null, coroutineScope, { target ->
                            if (hasMoreMessages) onLoadOlderMessages()
                            // When more history exists, a load of older messages is requested
                            // first, and then the jump is requested by the target's id.
                            onJumpToMessage(target.id)
                        }, message, listState, highlightedMsgId, highlightBlinkNonce),
                        {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            // Setting the shared state is what opens the action sheet for this
                            // message; the holder's owner reads it.
                            actionSheetMessage.value = message
                        },
                        { onAuthorClick(message) },
                        { userId -> onAuthorClick(userId) },
                        { channel -> onSwitchToChannel(channel) },
                        onLocaBadgeClick,
                        onImageClick,
                        FullscreenVideoUrlSetter(fullscreenVideoUrl),
                        { emoji -> onToggleReaction(emoji, message) },
                        { reactionPickerTargetMsgId.value = message.id },
                        remember(message, onBotButtonClick) { BotButtonHandler(onBotButtonClick, message) },
                        remember(message) { SelectMenuOpener(message, activeSelectMenuSheet) },
                        remember(message, onVotePoll) { PollVoteHandler(onVotePoll, message) },
                        {
                            // The whole message object is handed over, not just its id, so the
                            // receiver decides how to remove it.
                            onDismissEphemeral(message)
                        },
                        onCopiedToast
                    )
            }
        }
    }
}
