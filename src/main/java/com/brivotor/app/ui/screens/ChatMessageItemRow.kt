/*
 * One message of the chat view (DMs and channels alike): the author header unless the message
 * continues the one above, the reply it answers, the text, attachments, invite and link cards, a
 * thread badge and the reactions. A swipe to the right replies, a long press opens the message's
 * actions and a double tap edits my own message or hearts another's (the handlers come from the
 * list item, NativeChatConversationViewDarkContentItem).
 */
package com.brivotor.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.AddReaction
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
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
import com.brivotor.app.ui.components.BrivotorRichMessageText
import com.brivotor.app.ui.components.ReactionEmojiVisual
import com.brivotor.app.ui.components.WebOgPreview
import com.brivotor.app.ui.components.WebOgPreviewCard
import com.brivotor.app.ui.components.doesMessageMentionMe
import com.brivotor.app.ui.theme.BrivotorAudioAttachmentCard
import com.brivotor.app.ui.theme.BrivotorInlineVideoCard
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.parseHexColor
import java.text.SimpleDateFormat
import java.util.Locale

/** The tint of a message that mentions or answers me, and of a message jumped to. */
private val MENTION_GOLD = Color(0xFFF5B301)

/** A message joins the one above when the same author wrote it within this many milliseconds. */
private const val GROUP_WINDOW_MS = 5 * 60 * 1000L

/**
 * Whether msg is drawn without its own author header, under prev: same author (and both bot or
 * both not), neither ephemeral, msg answers no message, and it came at most five minutes after
 * prev. A stamp that cannot be read never groups.
 */
internal fun shouldGroupWithPrevious(prev: ChatMessage?, msg: ChatMessage): Boolean {
    // A null prev means there is nothing above to join. A change of author, or of the bot flag
    // under the same userId, always starts a new header.
    if (prev == null || prev.userId != msg.userId || prev.isBot != msg.isBot) return false
    // An ephemeral message on either side, or any msg that answers another one (a replyToId above
    // zero), keeps its own header. A null or non-positive replyToId counts as no reply.
    if (prev.isEphemeral || msg.isEphemeral || (msg.replyToId ?: 0) > 0) return false
    // If either stamp fails to parse, the function returns false, so an unreadable stamp always
    // shows the header.
    val a = messageTimeMs(prev.createdAt) ?: return false
    val b = messageTimeMs(msg.createdAt) ?: return false
    // The gap must lie within 0..300000 ms, both ends included. For example, 10:00:00 followed by
    // 10:05:00 is exactly 300000 and groups, but 10:05:01 does not. A msg stamped earlier than
    // prev gives a negative gap and never groups.
    return b - a in 0..GROUP_WINDOW_MS
}

/** "yyyy-MM-dd HH:mm:ss" or its ISO form with a T; both sides of a comparison read alike. */
private fun messageTimeMs(createdAt: String): Long? {
    // Replacing T with a space lets the ISO form and the spaced form read the same way. Only the
    // first 19 characters are parsed, so fractional seconds and any zone suffix are ignored, and
    // both stamps are read in the same default zone.
    val canon = createdAt.trim().replace('T', ' ')
    // Fewer than 19 characters cannot hold a full date and seconds time, so such a stamp returns
    // null before any parse is tried.
    if (canon.length < 19) return null
    // runCatching turns a parse failure into null, and parse itself can also return null. A new
    // formatter is built on each call with Locale.ROOT, so the device language does not affect the
    // result.
    return runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(canon.substring(0, 19))?.time }.getOrNull()
}

/**
 * Group 1 captures the invite code after the invite or gg path segment. The match ignores case and
 * accepts an optional www prefix.
 */
private val INVITE_URL_RE = Regex("https?://(?:www\\.)?chat\\.example/(?:invite|gg)/([A-Za-z0-9_.-]+)", RegexOption.IGNORE_CASE)
/**
 * A link runs until whitespace or an angle bracket. Trailing punctuation caught by this pattern is
 * trimmed later, in MessageLinkCards.
 */
private val LINK_RE = Regex("https?://[^\\s<>]+")
/**
 * No audio extensions are listed in either set, so an attachment becomes "audio" only through its
 * declared type.
 */
private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic")
private val VIDEO_EXTENSIONS = setOf("mp4", "webm", "mov", "m4v", "3gp", "mkv")

/**
 * The file extension wins over the declared type. For example, a path ending in ".JPG?x=1" is cut
 * at the query and lowercased to "jpg", giving "image" even if declared is "file". Without a known
 * extension, only a declared image, video or audio is kept, and anything else, including null,
 * becomes "file".
 */
internal fun attachmentKind(url: String, declared: String?): String {
    // With no dot in the URL, substringAfterLast returns the empty default, so that URL falls
    // through to the declared type.
    val ext = url.substringBefore('?').substringAfterLast('.', "").lowercase(Locale.ROOT)
    return when {
        ext in IMAGE_EXTENSIONS -> "image"
        ext in VIDEO_EXTENSIONS -> "video"
        declared == "image" || declared == "video" || declared == "audio" -> declared
        else -> "file"
    }
}

/**
 * Lays out one message as a Box holding a swipe-reply icon under a Row. The Row has the avatar or
 * a same-width spacer, plus a Column of reply line, header, text, status notes, attachments, link
 * cards, embeds, components, poll, thread badge and reactions, in that order. Grouping, highlight
 * and reply data come in as parameters; only the swipe offset and the jump flash are kept here.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatMessageItemRow(
    message: ChatMessage,
    currentUser: UserProfile?,
    members: List<MemberModel>,
    roles: List<RoleModel>,
    channels: List<ChannelModel>,
    emojiCatalog: Map<String, String>,
    darkContent: Boolean,
    joinedServerIds: Set<String>,
    disableLinkPreviews: Boolean,
    suppressedUrls: Set<String>,
    onDismissPreview: (String) -> Unit,
    onInviteUrlClick: (String) -> Unit,
    onFetchInviteServer: suspend (String) -> ServerModel?,
    onFetchLinkPreview: suspend (String) -> WebOgPreview?,
    onJoinOrOpenInvite: (ServerModel, String) -> Unit,
    threadItem: ForumThreadItem?,
    onOpenThread: (ForumThreadItem) -> Unit,
    groupWithPrevious: Boolean,
    replyToSelf: Boolean,
    replyPreviewText: String?,
    isHighlighted: Boolean,
    highlightBlinkNonce: Int,
    animateFrames: Boolean,
    fontSizeSp: Int,
    onReply: () -> Unit,
    onDoubleTap: () -> Unit,
    onJumpToMessage: (Int) -> Unit,
    onLongPress: () -> Unit,
    onAuthorClick: () -> Unit,
    onMentionClick: (Int) -> Unit,
    onChannelClick: (ChannelModel) -> Unit,
    onLocaBadgeClick: (LocaTag) -> Unit,
    onImageClick: (String) -> Unit,
    onVideoClick: (String) -> Unit,
    onToggleReaction: (String) -> Unit,
    onAddReaction: () -> Unit,
    onBotButtonClick: (String) -> Unit,
    onOpenSelectMenu: (BotComponent) -> Unit,
    onVotePoll: (Int) -> Unit,
    onDismissEphemeral: () -> Unit,
    onCopied: () -> Unit,
) {
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val touchSlop = LocalViewConfiguration.current.touchSlop
    // Both states are handed to detectSwipeReply, which updates them. This composable reads them
    // back to shift the row and to tint the reply icon.
    val swipeX = remember { mutableFloatStateOf(0f) }
    val swipeArmed = remember { mutableStateOf(false) }
    // A jump to this message flashes it: full at each new nonce, fading while it stays highlighted.
    val flash = remember { Animatable(0f) }
    // The effect is keyed on both values, so a new nonce restarts the flash even when the message
    // is already highlighted. flash snaps to 1 and settles at 0.35 while highlighted, and animates
    // to 0 once the highlight is cleared.
    LaunchedEffect(isHighlighted, highlightBlinkNonce) {
        if (isHighlighted) {
            flash.snapTo(1f)
            flash.animateTo(0.35f)
        } else {
            flash.animateTo(0f)
        }
    }
    // The message counts as mentioning the user when it answers the user's own message or its text
    // mentions them. Either case gets the same gold tint.
    val mentionsMe = replyToSelf || doesMessageMentionMe(message.content, currentUser)
    // The flash takes priority over the mention tint. At full flash the alpha is 0.22, and after
    // settling it is 0.22 × 0.35 ≈ 0.077, close to the steady 0.08 of a mention.
    val background = when {
        flash.value > 0f -> MENTION_GOLD.copy(alpha = 0.22f * flash.value)
        mentionsMe -> MENTION_GOLD.copy(alpha = 0.08f)
        else -> Color.Transparent
    }
    // Color.Unspecified means Text keeps its inherited colour. AuthorHeader treats that value as
    // textPrimary when choosing the name's fallback colour.
    val textColor = if (darkContent) BrivotorColors.textPrimary else Color.Unspecified
    Box(
        Modifier
            .fillMaxWidth()
            .background(background)
            .pointerInput(message.id) {
                awaitEachGesture {
                    // Each distance is converted from dp to pixels with the current density, so
                    // the edge zone, the maximum and the threshold keep the same physical size on
                    // any screen.
                    detectSwipeReply(
                        leftPageSwipeZone = with(density) { 24.dp.toPx() },
                        touchSlop = touchSlop,
                        swipeReplyMaxPx = with(density) { 96.dp.toPx() },
                        swipeReplyThresholdPx = with(density) { 64.dp.toPx() },
                        haptics = haptics,
                        onSwipeReply = onReply,
                        swipeThresholdArmed = swipeArmed,
                        rawSwipeX = swipeX,
                    )
                }
            }
            .combinedClickable(onClick = {}, onLongClick = onLongPress, onDoubleClick = onDoubleTap),
    ) {
        // The Box draws this icon first and the shifted Row on top of it. The icon is therefore
        // uncovered only while the row is dragged right, and it brightens once swipeArmed is set.
        if (swipeX.floatValue > 0f) {
            Icon(
                Icons.AutoMirrored.Filled.Reply,
                contentDescription = null,
                tint = if (swipeArmed.value) BrivotorColors.textPrimary else BrivotorColors.textMuted,
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp).size(20.dp),
            )
        }
        // translationX moves the drawn content without a new layout pass, so dragging does not
        // reflow the list. The top padding shrinks from 8dp to 1dp for grouped messages.
        Row(
            Modifier
                .fillMaxWidth()
                .graphicsLayer { translationX = swipeX.floatValue }
                .padding(start = 12.dp, end = 12.dp, top = if (groupWithPrevious) 1.dp else 8.dp, bottom = 1.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The 38dp spacer matches the avatar size, so grouped text stays in the same column as
            // the message with the header.
            if (groupWithPrevious) {
                Spacer(Modifier.width(38.dp))
            } else {
                // When the message is a reply, the avatar is pushed down 18dp so it sits beside
                // the author header instead of the reply line above it.
                BrivotorAvatar(
                    url = message.avatarUrl,
                    name = message.displayName,
                    size = 38.dp,
                    frameUrl = message.memberFrameUrl,
                    animationsEnabled = animateFrames,
                    modifier = Modifier.padding(top = if ((message.replyToId ?: 0) > 0) 18.dp else 0.dp).clickable(onClick = onAuthorClick),
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // This uses the same replyToId-above-zero test as the grouping rule, and a tap
                // jumps to the answered message by its id.
                if ((message.replyToId ?: 0) > 0) {
                    ReplyReference(message, replyPreviewText) { onJumpToMessage(message.replyToId ?: 0) }
                }
                if (!groupWithPrevious) AuthorHeader(message, textColor, onAuthorClick, onLocaBadgeClick)
                // Text that only repeats the poll's question is skipped, so PollCard does not show
                // the question twice. Blank text is skipped as well.
                if (message.content.isNotBlank() && message.content != message.poll?.question) {
                    BrivotorRichMessageText(
                        message.content,
                        fontSizeSp,
                        currentUser,
                        members,
                        roles,
                        channels,
                        emojiCatalog,
                        onMentionClick = onMentionClick,
                        onChannelClick = onChannelClick,
                        onInviteUrl = onInviteUrlClick,
                        onLongPress = onLongPress,
                        onDoubleTap = onDoubleTap,
                        onCodeCopy = onCopied,
                    )
                }
                if (message.isEdited) Text("(düzenlendi)", color = BrivotorColors.textMuted, fontSize = 10.5.sp)
                if (message.isEphemeral) {
                    Text(
                        "Bunu yalnızca sen görebilirsin • Kapat",
                        color = BrivotorColors.textMuted,
                        fontSize = 11.sp,
                        modifier = Modifier.clickable(onClick = onDismissEphemeral),
                    )
                }
                // Every attachment of the message is checked against the message's single
                // attachmentType. That declared type decides only for URLs without a known image
                // or video extension.
                message.attachmentUrls.forEach { url ->
                    AttachmentView(url, attachmentKind(url, message.attachmentType), onImageClick, onVideoClick)
                }
                MessageLinkCards(message, joinedServerIds, disableLinkPreviews, suppressedUrls, onDismissPreview, onFetchInviteServer, onFetchLinkPreview, onJoinOrOpenInvite)
                message.embeds.forEach { BotEmbedCard(it) }
                if (message.componentRows.isNotEmpty()) BotComponentRows(message.componentRows, onBotButtonClick, onOpenSelectMenu)
                message.poll?.let { PollCard(it, onVotePoll) }
                threadItem?.let { thread ->
                    Text(
                        "🧵 ${thread.name} • ${thread.messageCount} mesaj",
                        color = BrivotorColors.textSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable { onOpenThread(thread) }.padding(vertical = 2.dp),
                    )
                }
                // The row appears only when the message has at least one reaction, so the
                // add-reaction chip inside it is never shown on a message without reactions.
                if (message.reactions.isNotEmpty()) ReactionsRow(message, emojiCatalog, onToggleReaction, onAddReaction)
            }
        }
    }
}

/**
 * The row holds the name in the role colour, an optional role icon, the BOT badge, an optional tag
 * chip, and the HH:mm clock last. A tap on the name calls onAuthorClick, and a tap on the tag chip
 * passes that tag to onLocaBadgeClick.
 */
@Composable
private fun AuthorHeader(message: ChatMessage, textColor: Color, onAuthorClick: () -> Unit, onLocaBadgeClick: (LocaTag) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // roleColor goes to parseHexColor with a second colour argument: the given text colour, or
        // textPrimary when that colour is Unspecified.
        Text(
            message.displayName,
            color = parseHexColor(message.roleColor, if (textColor == Color.Unspecified) BrivotorColors.textPrimary else textColor),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false).clickable(onClick = onAuthorClick),
        )
        message.roleIconUrl?.let { AsyncImage(model = it, contentDescription = null, modifier = Modifier.size(14.dp)) }
        if (message.isBot) Badge("BOT")
        message.locaTag?.let { tag ->
            Surface(
                modifier = Modifier.clip(RoundedCornerShape(5.dp)).clickable { onLocaBadgeClick(tag) },
                shape = RoundedCornerShape(5.dp),
                color = BrivotorColors.bgActive,
            ) {
                Row(Modifier.padding(horizontal = 5.dp, vertical = 1.dp), verticalAlignment = Alignment.CenterVertically) {
                    tag.iconUrl?.let { AsyncImage(model = it, contentDescription = null, modifier = Modifier.size(11.dp)) }
                    Text(tag.tag, color = BrivotorColors.textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // messageClock keeps the first five characters after the first space. An ISO stamp
        // therefore also yields HH:mm, and a stamp without a space or T yields an empty clock.
        Text(messageClock(message.createdAt), color = BrivotorColors.textMuted, fontSize = 10.5.sp)
    }
}

/** HH:mm of a "yyyy-MM-dd HH:mm:ss" (or ISO) stamp. */
private fun messageClock(createdAt: String): String =
    createdAt.trim().replace('T', ' ').substringAfter(' ', "").take(5)

@Composable
private fun Badge(label: String) {
    // A fixed-colour pill with white text, used here only for the BOT label.
    Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFF5865F2)) {
        Text(label, color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp))
    }
}

/** "↩ Name: what they wrote", a tap goes to that message. */
@Composable
private fun ReplyReference(message: ChatMessage, replyPreviewText: String?, onClick: () -> Unit) {
    // The quoted text is picked in order: the reply's non-blank content, then replyPreviewText,
    // then the attachment's file name, then the fixed fallback word. Only replyContent is tested
    // for blank; an empty replyPreviewText is still used.
    val quoted = message.replyContent?.takeIf { it.isNotBlank() }
        ?: replyPreviewText
        ?: extractAttachmentFileName(message.replyAttachmentUrl)
        ?: "Mesaj"
    Row(
        Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick).padding(vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = null, tint = BrivotorColors.textMuted, modifier = Modifier.size(13.dp))
        // When replyAuthor is null, a fixed placeholder name is shown. The whole line is cut to
        // one line with an ellipsis.
        Text(
            "${message.replyAuthor ?: "kullanıcı"}: $quoted",
            color = BrivotorColors.textSecondary,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Dispatches on the kind string from attachmentKind. "image", "audio" and "video" get their own
 * views, and any other value gets a file card.
 */
@Composable
private fun AttachmentView(url: String, kind: String, onImageClick: (String) -> Unit, onVideoClick: (String) -> Unit) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(10.dp)
    // Images are cropped to at most 260dp wide and 60 to 260dp tall over a bgHover backdrop. A tap
    // passes the URL to onImageClick.
    when (kind) {
        "image" -> AsyncImage(
            model = url,
            contentDescription = extractAttachmentFileName(url),
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .padding(top = 4.dp)
                .widthIn(max = 260.dp)
                .heightIn(min = 60.dp, max = 260.dp)
                .clip(shape)
                .background(BrivotorColors.bgHover)
                .clickable { onImageClick(url) },
        )
        "audio" -> BrivotorAudioAttachmentCard(url)
        "video" -> BrivotorInlineVideoCard(url, onVideoClick)
        else -> Surface(
            modifier = Modifier
                .padding(top = 4.dp)
                .widthIn(max = 280.dp)
                .clip(shape)
                .clickable { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
            shape = shape,
            color = BrivotorColors.bgSurface,
            border = BorderStroke(1.dp, BrivotorColors.border),
        ) {
            Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(
                    Icons.Filled.Description,
                    contentDescription = null,
                    tint = BrivotorColors.textSecondary,
                    modifier = Modifier.size(22.dp),
                )
                Text(
                    extractAttachmentFileName(url) ?: "dosya",
                    color = BrivotorColors.textPrimary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Cards for the links of the text: a server card for each invite, a page preview for each other
 * link, unless previews are off for the server, hidden for the message ("*") or for that link.
 */
@Composable
private fun MessageLinkCards(
    message: ChatMessage,
    joinedServerIds: Set<String>,
    disableLinkPreviews: Boolean,
    suppressedUrls: Set<String>,
    onDismissPreview: (String) -> Unit,
    onFetchInviteServer: suspend (String) -> ServerModel?,
    onFetchLinkPreview: suspend (String) -> WebOgPreview?,
    onJoinOrOpenInvite: (ServerModel, String) -> Unit,
) {
    val context = LocalContext.current
    // Links are recomputed only when the text changes. Each has trailing . , ) ! ? trimmed, and
    // duplicates are dropped in order of first appearance. For example, a link followed by ")."
    // loses both characters, and a second copy of it makes no second card.
    val links = remember(message.content) { LINK_RE.findAll(message.content).map { it.value.trimEnd('.', ',', ')', '!', '?') }.distinct().toList() }
    links.forEach { url ->
        val invite = INVITE_URL_RE.find(url)?.groupValues?.get(1)
        if (invite != null) {
            InviteCard(invite, joinedServerIds, onFetchInviteServer, onJoinOrOpenInvite)
        } else if (!disableLinkPreviews && "*" !in suppressedUrls && url !in suppressedUrls) {
            // produceState starts at null and restarts its fetch when url changes. Nothing is
            // drawn until onFetchLinkPreview returns a preview, or at all if it returns null.
            val preview by produceState<WebOgPreview?>(null, url) { value = onFetchLinkPreview(url) }
            preview?.let {
                WebOgPreviewCard(
                    it,
                    onOpen = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
                    onDismiss = { onDismissPreview(url) },
                )
            }
        }
    }
}

@Composable
private fun InviteCard(
    code: String,
    joinedServerIds: Set<String>,
    onFetchInviteServer: suspend (String) -> ServerModel?,
    onJoinOrOpenInvite: (ServerModel, String) -> Unit,
) {
    // The card stays absent until onFetchInviteServer returns a server for this code. A null
    // result means no card is shown.
    val server by produceState<ServerModel?>(null, code) { value = onFetchInviteServer(code) }
    val s = server ?: return
    // Membership is tested by turning the server's id into a string and looking it up in
    // joinedServerIds.
    val joined = s.id.toString() in joinedServerIds
    Surface(
        modifier = Modifier.padding(top = 6.dp).widthIn(max = 300.dp),
        shape = RoundedCornerShape(10.dp),
        color = BrivotorColors.bgSurface,
        border = BorderStroke(1.dp, BrivotorColors.border),
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("SUNUCU DAVETİ", color = BrivotorColors.textMuted, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BrivotorAvatar(url = s.iconUrl, name = s.name, size = 40.dp, cornerRadius = 10.dp)
                Column(Modifier.weight(1f)) {
                    Text(s.name, color = BrivotorColors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${s.memberCount} üye", color = BrivotorColors.textSecondary, fontSize = 11.5.sp)
                }
                // The button's colour and label depend on joined, but either way it calls
                // onJoinOrOpenInvite with the server and the code.
                Surface(
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onJoinOrOpenInvite(s, code) },
                    shape = RoundedCornerShape(8.dp),
                    color = if (joined) BrivotorColors.bgActive else BrivotorColors.online,
                ) {
                    Text(
                        if (joined) "Git" else "Katıl",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReactionsRow(message: ChatMessage, emojiCatalog: Map<String, String>, onToggleReaction: (String) -> Unit, onAddReaction: () -> Unit) {
    // FlowRow wraps the chips onto new lines when they overflow the width, with 5dp gaps in both
    // directions.
    FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // Chips the user has reacted with get the active background and border. A tap passes that
        // chip's emoji to onToggleReaction.
        message.reactions.forEach { r ->
            Surface(
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onToggleReaction(r.emoji) },
                shape = RoundedCornerShape(8.dp),
                color = if (r.userReacted) BrivotorColors.bgActive else BrivotorColors.bgSurface,
                border = BorderStroke(1.dp, if (r.userReacted) BrivotorColors.borderActive else BrivotorColors.border),
            ) {
                Row(Modifier.padding(horizontal = 7.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    ReactionEmojiVisual(r.emoji, emojiCatalog)
                    Text("${r.count}", color = BrivotorColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // The add-reaction chip always comes after the last reaction chip.
        Surface(
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onAddReaction),
            shape = RoundedCornerShape(8.dp),
            color = BrivotorColors.bgSurface,
            border = BorderStroke(1.dp, BrivotorColors.border),
        ) {
            Icon(
                Icons.Filled.AddReaction,
                contentDescription = "Tepki ekle",
                tint = BrivotorColors.textSecondary,
                modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp).size(16.dp),
            )
        }
    }
}
