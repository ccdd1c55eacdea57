/*
 * The chat view shared by DM and channel chats (isChannel): the message list, built from
 * NativeChatConversationViewDarkContentItem with its key and content-type classes, and the
 * composer with its reply/edit bar and the files picked to send (Dosya ekle opens the phone's
 * gallery, DeviceGallerySheet, which also leads to the system's file picker); a video's full-screen
 * button opens the app's full-screen player over it. The list opens at the first
 * unread message (or the end), follows new messages while it is at the end, and asks for older
 * ones when scrolled to the top. A long press opens the message's actions, the add-reaction chip
 * the emoji picker. What a chat does with a message (send, edit, react...) comes from its caller;
 * with onSendVoice the composer also records voice messages (a tap on the microphone starts, the
 * next stops and sends, the bar's close throws the recording away).
 */
package com.brivotor.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.brivotor.app.model.BotComponent
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.ForumThreadItem
import com.brivotor.app.model.LocaTag
import com.brivotor.app.model.MemberModel
import com.brivotor.app.model.RoleModel
import com.brivotor.app.model.ServerEmojiItem
import com.brivotor.app.model.ServerModel
import com.brivotor.app.model.SlashCommandDef
import com.brivotor.app.model.UserProfile
import com.brivotor.app.ui.components.BrivotorEmojiPickerSheet
import com.brivotor.app.ui.components.DeviceGallerySheet
import com.brivotor.app.ui.components.WebOgPreview
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorChatMessagesSkeleton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorFullscreenVideoPlayer
import com.brivotor.app.ui.theme.LoadingPlaceholder
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.ui.theme.formatDurationMs
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/**
 * Shown in this order as the one-tap row at the top of MessageActionSheet; each tap passes the
 * emoji to onReact and then closes the sheet.
 */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🔥")

/**
 * All state the list, composer and sheets share lives here and is handed down, so any child that
 * changes a value (highlight, reply, edit, open sheet) is seen by all the others on the next
 * recomposition.
 */
@Composable
internal fun NativeChatConversationViewDark(
    messages: List<ChatMessage>,
    isChannel: Boolean,
    currentUser: UserProfile?,
    firstUnreadId: Int,
    isLoading: Boolean,
    hasMoreMessages: Boolean,
    isLoadingOlder: Boolean,
    onLoadOlderMessages: () -> Unit,
    suppressedPreviewKeys: Set<String>,
    composerHint: String,
    onSend: (content: String, attachments: List<Uri>, replyTo: ChatMessage?) -> Unit,
    onEdit: (ChatMessage, String) -> Unit,
    onToggleReaction: (ChatMessage, String) -> Unit,
    onDismissPreviewUrl: (messageId: Int, url: String, canDismiss: Boolean) -> Unit,
    onImageClick: (String) -> Unit,
    onUserClick: (Int) -> Unit,
    onCopied: () -> Unit,
    modifier: Modifier = Modifier,
    members: List<MemberModel> = emptyList(),
    roles: List<RoleModel> = emptyList(),
    channels: List<ChannelModel> = emptyList(),
    emojiCatalog: Map<String, String> = emptyMap(),
    activeServerId: Int = 0,
    serverEmojis: List<ServerEmojiItem> = emptyList(),
    memberEmojis: List<ServerEmojiItem> = emptyList(),
    channelThreads: List<ForumThreadItem> = emptyList(),
    canManageMessages: Boolean = false,
    joinedServerIds: Set<String> = emptySet(),
    disableLinkPreviews: Boolean = false,
    onInviteUrlClick: (String) -> Unit = {},
    onFetchInviteServer: suspend (String) -> ServerModel? = { null },
    onFetchLinkPreview: suspend (String) -> WebOgPreview? = { null },
    onJoinOrOpenInvite: (ServerModel, String) -> Unit = { _, _ -> },
    onOpenThreadItem: (ForumThreadItem) -> Unit = {},
    onJumpToMessage: (Int) -> Unit = {},
    onSwitchToChannel: (ChannelModel) -> Unit = {},
    onLocaBadgeClick: (LocaTag) -> Unit = {},
    onBotButtonClick: (messageId: Int, customId: String) -> Unit = { _, _ -> },
    onSubmitSelectMenu: (messageId: Int, menu: BotComponent, values: List<String>) -> Unit = { _, _, _ -> },
    onVotePoll: (messageId: Int, optionIndex: Int) -> Unit = { _, _ -> },
    onDismissEphemeral: (ChatMessage) -> Unit = {},
    pendingJumpMessageId: Int = 0,
    onPendingJumpDone: () -> Unit = {},
    animateFrames: Boolean = true,
    fontSizeSp: Int = 15,
    onTogglePin: ((ChatMessage) -> Unit)? = null,
    onStartThread: ((ChatMessage) -> Unit)? = null,
    slashCommands: List<SlashCommandDef> = emptyList(),
    onSendVoice: ((File) -> Unit)? = null,
    canSendMessages: Boolean = true,
    canAttachFiles: Boolean = true,
) {
    val haptics = LocalHapticFeedback.current
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Zero means no message is highlighted; the pending-jump effect sets it to the target id.
    val highlightedMsgId = remember { mutableIntStateOf(0) }
    val highlightBlinkNonce = remember { mutableIntStateOf(0) }
    // Non-null puts the composer in edit mode; submit then calls onEdit instead of onSend.
    val editingTarget = remember { mutableStateOf<ChatMessage?>(null) }
    val replyTarget = remember { mutableStateOf<ChatMessage?>(null) }
    val inputText = remember { mutableStateOf("") }
    val actionSheetMessage = remember { mutableStateOf<ChatMessage?>(null) }
    val fullscreenVideoUrl = remember { mutableStateOf<String?>(null) }
    // Holds only the message id, not the message, so the picker outlives the action sheet that
    // opened it and looks the message up again on selection.
    val reactionPickerTargetMsgId = remember { mutableStateOf<Int?>(null) }
    // Pair of message id and the bot menu to show; it is passed into contentItem, and the sheet
    // further down opens whenever it is non-null.
    val activeSelectMenuSheet = remember { mutableStateOf<Pair<Int, BotComponent>?>(null) }
    val pendingAttachments = remember { mutableStateListOf<Uri>() }
    // A missing user becomes 0, and the isMine check below requires a positive id, so no message
    // counts as mine when nobody is signed in.
    val currentUserId = currentUser?.id ?: 0

    // Rebuilt on every recomposition from the current arguments and states. The user-click lambda
    // accepts either a ChatMessage or an Int: a message with userId 42 or the Int 42 calls
    // onUserClick(42), while 0, a negative id or any other type calls nothing.
    val contentItem = NativeChatConversationViewDarkContentItem(
        messages, messages, firstUnreadId, isChannel, suppressedPreviewKeys, canManageMessages, currentUserId, currentUser,
        channelThreads, highlightedMsgId, members, roles, channels, emojiCatalog, joinedServerIds, disableLinkPreviews,
        onDismissPreviewUrl, onInviteUrlClick, onFetchInviteServer, onFetchLinkPreview, onJoinOrOpenInvite, onOpenThreadItem,
        animateFrames, fontSizeSp, haptics, { emoji, message -> onToggleReaction(message, emoji) }, hasMoreMessages,
        onLoadOlderMessages, coroutineScope, listState, onJumpToMessage,
        { target -> ((target as? ChatMessage)?.userId ?: target as? Int ?: 0).takeIf { it > 0 }?.let(onUserClick) },
        onSwitchToChannel, onLocaBadgeClick, onImageClick, onBotButtonClick, onVotePoll, onDismissEphemeral, onCopied,
        highlightBlinkNonce, editingTarget, replyTarget, inputText, actionSheetMessage, fullscreenVideoUrl,
        reactionPickerTargetMsgId, activeSelectMenuSheet,
    )

    // Runs before the list is laid out; its effects drive listState for first placement, following
    // new messages and paging.
    ChatListScrolling(messages, firstUnreadId, currentUserId, listState, hasMoreMessages, isLoadingOlder, onLoadOlderMessages)
    // Keyed on messages too, so a jump to a message that is not loaded yet waits: the effect
    // returns early and runs again each time a new list arrives, until the id is found.
    LaunchedEffect(pendingJumpMessageId, messages) {
        if (pendingJumpMessageId <= 0) return@LaunchedEffect
        val index = messages.indexOfFirst { it.id == pendingJumpMessageId }
        if (index < 0) return@LaunchedEffect
        // Highlighting happens before onPendingJumpDone, so it is already set when clearing the
        // caller's pending id restarts this effect.
        highlightedMsgId.intValue = pendingJumpMessageId
        // Incremented on every jump, even when highlightedMsgId already holds the same id, so two
        // jumps to one message still produce different state.
        highlightBlinkNonce.intValue += 1
        onPendingJumpDone()
        // Clearing the jump restarts this effect, so the scroll runs in the view's own scope.
        coroutineScope.launch { jumpToTargetScroll(messages[index], listState, index, 0, highlightedMsgId) }
    }
    // Fed by the same fullscreenVideoUrl state given to contentItem.
    BrivotorFullscreenVideoPlayer(fullscreenVideoUrl)

    // The list's Box takes weight 1f, so the composer keeps its natural height at the bottom and
    // the list fills what is left.
    Column(modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 8.dp),
            ) {
                // With the key lambda shown, sent messages are keyed by their positive id and
                // local ones by "local_<index>". Ints and strings never collide, but positive ids
                // must be unique, because LazyColumn rejects duplicate keys.
                items(
                    messages.size,
                    key = ChatMessageKey({ index, m -> if (m.id > 0) m.id else "local_$index" }, messages),
                    contentType = ChatMessageContentType(messages),
                ) { index -> contentItem(this, index) }
            }
            // The skeleton only replaces an empty list; during a reload, messages already there
            // stay visible.
            if (isLoading && messages.isEmpty()) BrivotorChatMessagesSkeleton(LoadingPlaceholder)
            // Drawn over the top of the list while an older page loads, without moving the items.
            if (isLoadingOlder) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.TopCenter).padding(12.dp).size(24.dp),
                    color = BrivotorColors.textSecondary,
                    strokeWidth = 2.dp,
                )
            }
        }
        // onSubmit reads the hoisted states at click time, not the values from when the lambda was
        // built.
        ChatComposer(
            composerHint, inputText, replyTarget, editingTarget, pendingAttachments, slashCommands, onSendVoice,
            onSubmit = {
                val text = inputText.value
                val editing = editingTarget.value
                if (editing != null) {
                    // Example: editing "hi" and submitting "hi" or "   " calls nothing, yet edit
                    // mode still ends and the input is cleared.
                    if (text.isNotBlank() && text != editing.content) onEdit(editing, text)
                    editingTarget.value = null
                } else {
                    // toList() hands the caller a copy, so the clear() just after cannot empty the
                    // list the caller received.
                    onSend(text, pendingAttachments.toList(), replyTarget.value)
                    replyTarget.value = null
                    pendingAttachments.clear()
                }
                inputText.value = ""
            },
            canSend = canSendMessages,
            canAttach = canAttachFiles,
        )
    }

    // The sheet is composed only while a message is set; onDismiss nulls it, and each action
    // dismisses after running.
    actionSheetMessage.value?.let { message ->
        val thread = if (isChannel) channelThreads.firstOrNull { it.parentMessageId == message.id } else null
        MessageActionSheet(
            message,
            isMine = currentUserId > 0 && message.userId == currentUserId,
            onTogglePin = onTogglePin?.takeIf { canManageMessages },
            onThread = when {
                thread != null -> { { onOpenThreadItem(thread) } }
                onStartThread != null -> { { onStartThread(message) } }
                else -> null
            },
            hasThread = thread != null,
            onDismiss = { actionSheetMessage.value = null },
            onReply = ReplyActionHandler(message, editingTarget, replyTarget),
            onReact = { emoji -> onToggleReaction(message, emoji) },
            onMoreReactions = ReactionPickerOpener(message, reactionPickerTargetMsgId),
            onCopy = { onCopied() },
            onEdit = { replyTarget.value = null; editingTarget.value = message; inputText.value = message.content },
        )
    }
    // The state is cleared before onSubmitSelectMenu, so the sheet closes even if the callback
    // opens something else.
    activeSelectMenuSheet.value?.let { (messageId, menu) ->
        BotSelectMenuSheet(menu, onDismiss = { activeSelectMenuSheet.value = null }) { values ->
            activeSelectMenuSheet.value = null
            onSubmitSelectMenu(messageId, menu, values)
        }
    }
    // The emoji is applied to whatever message currently has that id; if it has left messages
    // meanwhile, the picker closes and nothing is sent.
    reactionPickerTargetMsgId.value?.let { id ->
        BrivotorEmojiPickerSheet(
            activeServerId = activeServerId,
            activeServerEmojis = serverEmojis,
            memberEmojis = memberEmojis,
            forReaction = true,
            onDismiss = { reactionPickerTargetMsgId.value = null },
            onSelectEmoji = { emoji ->
                reactionPickerTargetMsgId.value = null
                messages.firstOrNull { it.id == id }?.let { onToggleReaction(it, emoji) }
            },
        )
    }
}

/**
 * Where the list stands: at the first unread message (or the end) once messages are there, at the
 * end again when a message arrives while it was there or when I sent it; at the top it asks for
 * the page before.
 */
@Composable
private fun ChatListScrolling(
    messages: List<ChatMessage>,
    firstUnreadId: Int,
    currentUserId: Int,
    listState: androidx.compose.foundation.lazy.LazyListState,
    hasMoreMessages: Boolean,
    isLoadingOlder: Boolean,
    onLoadOlderMessages: () -> Unit,
) {
    // Turns true once, on the first non-empty list, and stays true for as long as this composable
    // is kept. The paging flow below ignores the top until then.
    val placed = remember { mutableStateOf(false) }
    // Id of the last message seen on the previous run; comparing against it tells a new message at
    // the bottom from other list changes.
    val lastId = remember { mutableIntStateOf(0) }
    LaunchedEffect(messages) {
        if (messages.isEmpty()) return@LaunchedEffect
        val last = messages.last()
        // First placement: the first unread message if firstUnreadId is positive and found,
        // otherwise the last index. Example: unread id 0 or an id not in the list gives lastIndex.
        if (!placed.value) {
            placed.value = true
            val unreadIndex = messages.indexOfFirst { it.id == firstUnreadId }
            listState.scrollToItem(if (firstUnreadId > 0 && unreadIndex >= 0) unreadIndex else messages.lastIndex)
        } else if (last.id != lastId.intValue) {
            val info = listState.layoutInfo
            // Example: the layout reports 50 items and the last visible index is 48; 48 >= 48, so
            // the list counts as at the end and follows.
            val atEnd = (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 2
            // A message whose userId matches the current user always scrolls, even when the list
            // was scrolled up.
            if (atEnd || last.userId == currentUserId) listState.animateScrollToItem(messages.lastIndex)
        }
        lastId.intValue = last.id
    }
    // rememberUpdatedState lets the long-running collector below read the latest flags and
    // callback without restarting the flow.
    val canLoadOlder by rememberUpdatedState(hasMoreMessages && !isLoadingOlder && messages.isNotEmpty())
    val loadOlder by rememberUpdatedState(onLoadOlderMessages)
    LaunchedEffect(listState) {
        // distinctUntilChanged plus filter fires once each time the top is reached, not on every
        // frame spent there; leaving and returning fires again, and canLoadOlder blocks repeats
        // while a page loads.
        snapshotFlow { listState.firstVisibleItemIndex == 0 && placed.value }
            .distinctUntilChanged()
            .filter { it }
            .collect { if (canLoadOlder) loadOlder() }
    }
}

@Composable
private fun ChatComposer(
    hint: String,
    inputText: MutableState<String>,
    replyTarget: MutableState<ChatMessage?>,
    editingTarget: MutableState<ChatMessage?>,
    pendingAttachments: MutableList<Uri>,
    slashCommands: List<SlashCommandDef>,
    onSendVoice: ((File) -> Unit)?,
    onSubmit: () -> Unit,
    canSend: Boolean,
    canAttach: Boolean,
) {
    val context = LocalContext.current
    // Drops URIs already pending, then keeps only as many as fit under 10. Example: 7 pending, 5
    // picked with 1 duplicate, so 4 new ones are left and the first 3 are added.
    val addAttachments = { uris: List<Uri> -> uris.filterNot { it in pendingAttachments }.take(10 - pendingAttachments.size).forEach { pendingAttachments.add(it) } }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents(), addAttachments)
    val galleryOpen = remember { mutableStateOf(false) }
    // Recorder and temp file are shared between startVoiceRecorder, stopVoiceRecorderInternal and
    // VoiceRecordingDisposer, and only those helpers read them.
    val voiceRecorder = remember { mutableStateOf<Any?>(null) }
    val voiceTempFile = remember { mutableStateOf<Any?>(null) }
    val isRecordingVoice = remember { mutableStateOf(false) }
    val recordingElapsedSec = remember { mutableIntStateOf(0) }
    val startRecording = { startVoiceRecorder(context, voiceRecorder, voiceTempFile, isRecordingVoice, recordingElapsedSec) }
    // Recording starts only when permission is granted; a denial does nothing.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) startRecording() }
    // Keyed on the recording flag: setting it true starts a one-second counter, and setting it
    // false ends the loop on its next check. Example: 65 ticks show as formatDurationMs(65000) in
    // the bar.
    LaunchedEffect(isRecordingVoice.value) {
        while (isRecordingVoice.value) {
            delay(1_000L)
            recordingElapsedSec.intValue += 1
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .background(BrivotorColors.bgSurface)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Keyed on Unit, so it is set up once for the composer; its result from
        // VoiceRecordingDisposer is what runs when the composer leaves composition.
        DisposableEffect(Unit) { VoiceRecordingDisposer(this@Column, voiceRecorder, voiceTempFile, isRecordingVoice, recordingElapsedSec) }
        if (isRecordingVoice.value) {
            ComposerBar("Ses kaydediliyor • ${formatDurationMs(recordingElapsedSec.intValue * 1000L)}") {
                // Passes true here, false from the mic button; only the mic button uses the
                // returned file.
                stopVoiceRecorderInternal(this@Column, voiceRecorder, voiceTempFile, isRecordingVoice, recordingElapsedSec, true)
            }
        }
        replyTarget.value?.let { target ->
            ComposerBar("${target.displayName} kişisine yanıt veriliyor") { replyTarget.value = null }
        }
        editingTarget.value?.let {
            // Cancelling an edit also clears the input, while cancelling a reply keeps what was
            // typed.
            ComposerBar("Mesaj düzenleniyor") {
                editingTarget.value = null
                inputText.value = ""
            }
        }
        if (pendingAttachments.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Iterates a copy, so removing an item from its close button only changes the live
                // list for the next recomposition.
                pendingAttachments.toList().forEach { uri ->
                    Surface(shape = RoundedCornerShape(8.dp), color = BrivotorColors.bgHover, border = BorderStroke(1.dp, BrivotorColors.border)) {
                        Row(Modifier.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // lastPathSegment is decoded, so a document URI whose last segment
                            // decodes to "primary:DCIM/a.jpg" shows "a.jpg"; a URI with no path
                            // segment shows the fallback text.
                            Text(
                                uri.lastPathSegment?.substringAfterLast('/') ?: "dosya",
                                color = BrivotorColors.textPrimary,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(vertical = 6.dp),
                            )
                            IconButton(onClick = { pendingAttachments.remove(uri) }, modifier = Modifier.size(28.dp)) {
                                Icon(Icons.Filled.Close, contentDescription = "Eki kaldır", tint = BrivotorColors.textMuted, modifier = Modifier.size(14.dp))
                            }
                        }
                    }
                }
            }
        }
        SlashCommandSuggestions(inputText, slashCommands)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Disabled while editing, because the edit path of onSubmit ignores
            // pendingAttachments.
            if (canAttach) IconButton(onClick = { galleryOpen.value = true }, enabled = editingTarget.value == null) {
                Icon(Icons.Filled.AddCircle, contentDescription = "Dosya ekle", tint = BrivotorColors.textSecondary)
            }
            OutlinedTextField(
                enabled = canSend,
                value = inputText.value,
                onValueChange = { inputText.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(hint, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                maxLines = 5,
                shape = RoundedCornerShape(14.dp),
                colors = brivotorFieldColors(),
            )
            // Hidden while editing and when the caller passed no onSendVoice.
            if (onSendVoice != null && editingTarget.value == null) {
                IconButton(onClick = {
                    when {
                        // A null file from the stop call is simply not sent.
                        isRecordingVoice.value ->
                            stopVoiceRecorderInternal(this@Column, voiceRecorder, voiceTempFile, isRecordingVoice, recordingElapsedSec, false)?.let(onSendVoice)
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> startRecording()
                        else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) {
                    Icon(
                        if (isRecordingVoice.value) Icons.Filled.Stop else Icons.Filled.Mic,
                        contentDescription = if (isRecordingVoice.value) "Sesli mesajı gönder" else "Sesli mesaj kaydet",
                        tint = if (isRecordingVoice.value) BrivotorColors.dnd else BrivotorColors.textSecondary,
                    )
                }
            }
            // Text alone enables sending; attachments alone do only outside edit mode. Example:
            // editing with blank text keeps the button disabled.
            IconButton(
                onClick = onSubmit,
                enabled = inputText.value.isNotBlank() || (pendingAttachments.isNotEmpty() && editingTarget.value == null),
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Gönder", tint = BrivotorColors.textPrimary)
            }
        }
    }
    // The sheet closes before attachments are added or the file picker launches, in both
    // callbacks.
    if (galleryOpen.value) {
        DeviceGallerySheet(
            maxSelection = 10,
            onDismiss = { galleryOpen.value = false },
            onConfirmSelection = { uris -> galleryOpen.value = false; addAttachments(uris) },
            onOtherFiles = { galleryOpen.value = false; picker.launch("*/*") },
        )
    }
}

@Composable
private fun ComposerBar(label: String, onClose: () -> Unit) {
    // Shared by the recording, reply and edit bars; the label takes the remaining width and its
    // close button calls onClose.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(BrivotorColors.bgHover).padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = BrivotorColors.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        IconButton(onClick = onClose, modifier = Modifier.size(30.dp)) {
            Icon(Icons.Filled.Close, contentDescription = "Vazgeç", tint = BrivotorColors.textMuted, modifier = Modifier.size(16.dp))
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MessageActionSheet(
    message: ChatMessage,
    isMine: Boolean,
    onDismiss: () -> Unit,
    onReply: () -> Unit,
    onReact: (String) -> Unit,
    onMoreReactions: () -> Unit,
    onCopy: () -> Unit,
    onEdit: () -> Unit,
    onTogglePin: ((ChatMessage) -> Unit)?,
    onThread: (() -> Unit)?,
    hasThread: Boolean,
) {
    // Copying writes to the clipboard itself; onCopy only informs the caller.
    val clipboard = LocalClipboardManager.current
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = BrivotorColors.bgApp) {
        Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                QUICK_REACTIONS.forEach { emoji ->
                    Text(
                        emoji,
                        fontSize = 24.sp,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { onReact(emoji); onDismiss() }.padding(6.dp),
                    )
                }
            }
            // Ephemeral messages get no reply, edit, pin or thread rows; reactions and copying
            // stay.
            if (!message.isEphemeral) SheetAction("Yanıtla") { onReply(); onDismiss() }
            SheetAction("Tepki Ekle") { onMoreReactions(); onDismiss() }
            if (message.content.isNotBlank()) {
                SheetAction("Metni Kopyala") {
                    clipboard.setText(AnnotatedString(message.content))
                    onCopy()
                    onDismiss()
                }
            }
            // Edit is offered only for the user's own, non-blank, non-ephemeral messages.
            if (isMine && message.content.isNotBlank() && !message.isEphemeral) SheetAction("Düzenle") { onEdit(); onDismiss() }
            if (onTogglePin != null && !message.isEphemeral) {
                // The label follows the message's current isPinned; the same callback is used for
                // pinning and unpinning.
                SheetAction(if (message.isPinned) "Sabitlemeyi Kaldır" else "Sabitle") { onTogglePin(message); onDismiss() }
            }
            if (onThread != null && !message.isEphemeral) SheetAction(if (hasThread) "Konuyu Aç" else "Konu Başlat") { onThread(); onDismiss() }
        }
    }
}

/** One line of an action sheet. */
@Composable
internal fun SheetAction(label: String, onClick: () -> Unit) {
    // The whole row width is clickable, not just the text.
    Text(
        label,
        color = BrivotorColors.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
    )
}

/** A picture over everything, fitted to the screen; a tap or back closes it. */
@Composable
fun ImageLightbox(url: String, onDismiss: () -> Unit) {
    // Back is intercepted only while the lightbox is composed.
    BackHandler(onBack = onDismiss)
    // The click is on the full-screen box, so a tap on the image closes it as well.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(model = url, contentDescription = "Görsel", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize().padding(12.dp))
    }
}

/** While a command name is being typed after "/", the server's matching slash commands; a tap fills it in. */
@Composable
private fun SlashCommandSuggestions(inputText: MutableState<String>, slashCommands: List<SlashCommandDef>) {
    val typed = inputText.value
    // Suggestions disappear once the text contains whitespace, so tapping one, which appends a
    // space, hides the list.
    if (!typed.startsWith("/") || typed.any { it.isWhitespace() }) return
    // Only "chat_input" commands, case-insensitive prefix match, at most 6. Example: "/" alone is
    // an empty prefix and lists the first 6.
    val matches = slashCommands.filter { it.commandType == "chat_input" && it.name.startsWith(typed.drop(1), ignoreCase = true) }.take(6)
    if (matches.isEmpty()) return
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(BrivotorColors.bgHover)) {
        matches.forEach { def ->
            Row(
                Modifier.fillMaxWidth().clickable { inputText.value = "/${def.name} " }.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("/${def.name}", color = BrivotorColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    (def.options.joinToString(" ") { "<${it.name}>" } + " " + def.description).trim(),
                    color = BrivotorColors.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(def.botName, color = BrivotorColors.textMuted, fontSize = 11.sp)
            }
        }
    }
}

/** A bot's select menu: one tap chooses; a menu that takes several has its choices sent with a button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BotSelectMenuSheet(menu: BotComponent, onDismiss: () -> Unit, onSubmit: (List<String>) -> Unit) {
    // Seeded with the options marked default and reset whenever a different menu is shown.
    val chosen = remember(menu) { mutableStateListOf<String>().apply { addAll(menu.options.filter { it.isDefault }.map { it.value }) } }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = BrivotorColors.bgApp) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(menu.placeholder, color = BrivotorColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 8.dp))
            LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
                // Option values are the list keys, so they must be unique within the menu.
                items(menu.options.size, key = { menu.options[it].value }) { index ->
                    BotSelectMenuItem(menu.options, chosen, menu, { value -> onSubmit(listOf(value)) }, index)
                }
            }
            // Example: minValues 0 needs one choice before the button is enabled; minValues 2
            // needs two.
            if (menu.maxValues > 1) {
                BrivotorButton(
                    text = "Seç (${chosen.size})",
                    onClick = { onSubmit(chosen.toList()) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = chosen.size >= menu.minValues.coerceAtLeast(1),
                    primary = true,
                )
            }
        }
    }
}
