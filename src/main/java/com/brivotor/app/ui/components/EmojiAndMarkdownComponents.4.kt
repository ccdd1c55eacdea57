/*
 * Turns one paragraph of chat markup into a styled AnnotatedString with inline emoji images,
 * mention pills, links and tappable spoilers, and shows it in a Text. Parsing runs inside a
 * remember block keyed on the text, the rosters and the set of revealed spoilers, so it reruns
 * only when one of those changes. The layout result is stored through onTextLayout in state that
 * both the drawBehind pill painter and the tap handler read, and neither does anything until the
 * first layout has arrived. A tap finds the character under the finger and acts on the annotation
 * tags written during parsing, checked in a fixed priority order.
 */
package com.brivotor.app.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.MemberModel
import com.brivotor.app.model.RoleModel
import com.brivotor.app.model.UserProfile
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.parseHexColor
import java.util.Locale

// A paragraph made only of one to three custom emoji (`<:name:id>` or `:name:`)
// is rendered in jumbo size.
private val JUMBO_CUSTOM_ONLY_REGEX =
    Regex("^\\s*(?:(?:(?:<a?:[A-Za-z0-9_]{2,32}:\\d+>)|(?::[A-Za-z0-9_]{2,32}:))\\s*){1,3}\$")

/**
 * Renders one paragraph of a message.
 *
 * Inline code, custom emoji, user / role / channel mentions, URLs, bold,
 * underline, strike-through, italic and spoiler tokens found by
 * [INLINE_TOKEN_REGEX] are turned into an [AnnotatedString]. Mentions carry a
 * `PILL_BG` annotation whose item is the pill colour painted behind them.
 *
 * If parsing throws, the paragraph falls back to plain text.
 *
 * @param text             The raw paragraph content.
 * @param fontSize         Body text size (sp).
 * @param currentUser      Used to highlight self-mentions.
 * @param members          Roster used to resolve user mentions.
 * @param roles            Roster used to resolve role mentions and colours.
 * @param channels         Roster used to resolve channel mentions.
 * @param customEmojiUrls  Lowercased emoji name → image URL.
 * @param onUserMention    Tap on a user mention.
 * @param onChannelMention Tap on a channel mention.
 * @param onInviteUrl      Tap on an invite link; receives the invite code.
 *                         When null, the link opens in a browser.
 * @param onLongPress      Long-press on the paragraph.
 * @param onDoubleTap      Double-tap on the paragraph.
 */
@Composable
private fun RichParagraphSegment(
    text: String,
    fontSize: Int,
    currentUser: UserProfile?,
    members: List<MemberModel>,
    roles: List<RoleModel>,
    channels: List<ChannelModel>,
    customEmojiUrls: Map<String, String>,
    onUserMention: (Int) -> Unit,
    onChannelMention: (ChannelModel) -> Unit,
    onInviteUrl: ((String) -> Unit)? = null,
    onLongPress: (() -> Unit)?,
    onDoubleTap: (() -> Unit)? = null,
) {
    // Read here in composition because the tap lambda below runs outside it and cannot read
    // composition locals; it is used only to launch the browser intent.
    val context = LocalContext.current
    // Jumbo mode is decided from the raw text before parsing. For example, "<:wave:12> :ok:" is
    // two emoji and matches, while four emoji or any extra word does not. A regex failure counts
    // as not jumbo.
    val isJumbo = remember(text, customEmojiUrls) {
        runCatching { JUMBO_CUSTOM_ONLY_REGEX.matches(text) }.getOrDefault(false)
    }
    // Size in sp of each emoji placeholder square: a 15 sp body gives 20 sp emoji, and jumbo
    // paragraphs use a fixed 34.
    val emojiSize = if (isJumbo) 34 else fontSize + 5
    // Lookup tables are built once per roster. associateBy keeps the last element for each key, so
    // duplicate ids or names resolve to the later entry.
    val membersById = remember(members) { members.associateBy { it.id } }
    // Name lookup ignores case: keys are lowercased with Locale.ROOT, and parsed names are
    // lowercased the same way before lookup.
    val membersByName = remember(members) { members.associateBy { it.username.lowercase(Locale.ROOT) } }
    val rolesById = remember(roles) { roles.associateBy { it.id } }
    val channelsById = remember(channels) { channels.associateBy { it.id } }
    // Uses the same lowercased-name scheme as membersByName and serves the plain "#name" channel
    // form.
    val channelsByName = remember(channels) { channels.associateBy { it.name.lowercase(Locale.ROOT) } }
    // Indices of the spoilers the user has tapped open.
    var revealedSpoilers by remember(text) { mutableStateOf(emptySet<Int>()) }
    // Only the id is a remember key, so a profile change that keeps the same id does not rebuild
    // the string by itself.
    val currentUserId = currentUser?.id
    // Every input that affects the output is a key. revealedSpoilers is among them, so toggling a
    // spoiler rebuilds the string with its new colours. The block returns the string and the
    // inline-content map as a pair.
    val (annotated, inlineContent) = remember(
        text, currentUserId, members, roles, channels, customEmojiUrls, fontSize, emojiSize, isJumbo,
        revealedSpoilers,
    ) {
        runCatching {
            // Reads a capture group by position; the result is null when that alternative of the
            // token pattern took no part in the match.
            fun grp(match: MatchResult, index: Int): String? = match.groups[index]?.value

            // Filled as emoji are found, then passed to Text as inlineContent so that each
            // placeholder key has a composable.
            val inlineMap = mutableMapOf<String, InlineTextContent>()
            val builder = AnnotatedString.Builder()
            // Index into text just past the last consumed token; everything between it and the
            // next match is copied unchanged.
            var cursor = 0
            // Counts spoilers in order of appearance. That number is the identity stored in the
            // SPOILER annotation and in revealedSpoilers, so it stays stable only while the text
            // is unchanged.
            var spoilerIndex = 0
            // Gives each emoji placeholder a unique key within this paragraph ("ce_0", "ce_1", and
            // so on), even when the same emoji appears twice.
            var emojiIdx = 0
            for (m in INLINE_TOKEN_REGEX.findAll(text)) {
                // Append the leading plain text up to this token.
                if (m.range.first > cursor) {
                    builder.append(text.substring(cursor, m.range.first))
                }
                // The group numbers are positional and must line up with the capture groups of
                // INLINE_TOKEN_REGEX; the gaps are groups this code does not read. The when below
                // takes the first non-null value in this order.
                val code = grp(m, 1)
                val discordEmojiPrefix = grp(m, 2)
                val discordEmojiName = grp(m, 3)
                val shortcodeFull = grp(m, 5)
                val shortcodeName = grp(m, 6)
                val userMentionId = grp(m, 8)
                val roleMentionId = grp(m, 10)
                val channelMentionId = grp(m, 12)
                val url = grp(m, 13)
                val nameMention = grp(m, 15)
                val channelName = grp(m, 17)
                val bold = grp(m, 19)
                val underline = grp(m, 21)
                val strike = grp(m, 23)
                val italic = grp(m, 25)
                val spoiler = grp(m, 27)
                when {
                    code != null -> {
                        // The backticks are stripped, and a space is added on each side so the
                        // background reaches past the glyphs. The size is one below the body text
                        // but never under 11 sp: 15 gives 14, and 11 stays 11.
                        val inner = code.removeSurrounding("`")
                        builder.withStyle(
                            SpanStyle(
                                color = Color(0xFFF3F4F6),
                                fontSize = (fontSize - 1).coerceAtLeast(11).sp,
                                fontFamily = FontFamily.Monospace,
                                background = Color(0xFF252525),
                            ),
                        ) { append(" $inner ") }
                    }
                    // Custom emoji in angle-bracket form, looked up by lowercased name only, so
                    // the numeric id does not affect which image is shown.
                    discordEmojiPrefix != null && discordEmojiName != null -> {
                        val emojiUrl = customEmojiUrls[discordEmojiName.lowercase(Locale.ROOT)]
                        if (emojiUrl == null) {
                            // When no image is known, the token falls back to its ":name:" form
                            // instead of the raw bracketed markup.
                            builder.append(":$discordEmojiName:")
                        } else {
                            val key = "ce_$emojiIdx"
                            // The placeholder is a square of emojiSize sp, centred vertically on
                            // the line, and the image is fitted inside it with 1 dp of horizontal
                            // padding.
                            inlineMap[key] = InlineTextContent(
                                placeholder = Placeholder(
                                    width = emojiSize.sp,
                                    height = emojiSize.sp,
                                    placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
                                ),
                            ) {
                                AsyncImage(
                                    model = emojiUrl,
                                    contentDescription = ":$discordEmojiName:",
                                    modifier = Modifier.fillMaxSize().padding(horizontal = 1.dp),
                                    contentScale = ContentScale.Fit,
                                )
                            }
                            // The alternate text is what occupies the string, so the placeholder
                            // spans those characters and copied text carries ":name:".
                            builder.appendInlineContent(key, ":$discordEmojiName:")
                            emojiIdx++
                        }
                    }
                    // Colon shortcode form. Unlike the bracket form, an unknown name is appended
                    // exactly as typed.
                    shortcodeFull != null && shortcodeName != null -> {
                        val emojiUrl = customEmojiUrls[shortcodeName.lowercase(Locale.ROOT)]
                        if (emojiUrl != null) {
                            val key = "ce_$emojiIdx"
                            inlineMap[key] = InlineTextContent(
                                placeholder = Placeholder(
                                    width = emojiSize.sp,
                                    height = emojiSize.sp,
                                    placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
                                ),
                            ) {
                                AsyncImage(
                                    model = emojiUrl,
                                    contentDescription = shortcodeFull,
                                    modifier = Modifier.fillMaxSize().padding(horizontal = 1.dp),
                                    contentScale = ContentScale.Fit,
                                )
                            }
                            builder.appendInlineContent(key, shortcodeFull)
                            emojiIdx++
                        } else {
                            builder.append(shortcodeFull)
                        }
                    }
                    userMentionId != null -> {
                        // A non-numeric id becomes 0, which never counts as self and is ignored
                        // when tapped.
                        val id = userMentionId.toIntOrNull() ?: 0
                        val member = membersById[id]
                        val isSelf = currentUser != null && currentUser.id == id && id > 0
                        // Label order: a non-blank nickname, then the member's display name, then
                        // the current user's display name for a self-mention missing from the
                        // roster, and otherwise a fixed fallback label.
                        val label = when {
                            member != null -> "@" + (member.nickname?.takeIf { !it.isBlank() } ?: member.displayName)
                            isSelf -> "@" + currentUser!!.displayName
                            else -> "@kullan\u0131c\u0131"
                        }
                        // Two nested annotations cover the same range, so both must be popped. The
                        // outer USER_MENTION drives taps and the inner PILL_BG drives drawing.
                        builder.pushStringAnnotation("USER_MENTION", id.toString())
                        // Self-mentions get the highlight pill token; the draw pass maps each of
                        // the two fixed tokens to its own translucent colour.
                        builder.pushStringAnnotation("PILL_BG", if (isSelf) "#1D4ED840" else "#1E3A5F")
                        // Non-breaking spaces pad the label inside the pill and stop the line from
                        // breaking at its edges.
                        builder.withStyle(mentionSpanStyle(isSelf)) { append("\u00a0$label\u00a0") }
                        builder.pop()
                        builder.pop()
                    }
                    // Role mentions are drawn but carry no tap annotation, so tapping one does
                    // nothing.
                    roleMentionId != null -> {
                        val id = roleMentionId.toIntOrNull() ?: 0
                        val role = rolesById[id]
                        // Six-digit hex of the role colour, used for a translucent pill.
                        val hex = role?.color?.trim()?.removePrefix("#")?.takeIf { it.length == 6 }
                        val roleColor = parseHexColor(role?.color, Color(0xFF60A5FA))
                        // Two more hex digits are put in front of the six-digit colour, so the
                        // draw pass receives an eight-digit string and parses it with
                        // parseHexColor.
                        builder.pushStringAnnotation("PILL_BG", if (hex != null) "#33$hex" else "#1E3A5F")
                        builder.withStyle(SpanStyle(color = roleColor, fontWeight = FontWeight.Bold)) {
                            // Falls back to a fixed label when the role id is not in the roster.
                            append("\u00a0@${role?.name ?: "rol"}\u00a0")
                        }
                        builder.pop()
                    }
                    channelMentionId != null -> {
                        val id = channelMentionId.toIntOrNull() ?: 0
                        val channel = channelsById[id]
                        // The id is stored even when the channel is unknown. The tap handler looks
                        // it up again and does nothing if it is still missing.
                        builder.pushStringAnnotation("CHANNEL_MENTION", id.toString())
                        builder.pushStringAnnotation("PILL_BG", "#1E3A5F")
                        builder.withStyle(SpanStyle(color = Color(0xFF60A5FA), fontWeight = FontWeight.Bold)) {
                            append("\u00a0#${channel?.name ?: "kanal"}\u00a0")
                        }
                        builder.pop()
                        builder.pop()
                    }
                    url != null -> {
                        // The whole matched URL is both the visible text and the annotation item
                        // read on tap.
                        builder.pushStringAnnotation("URL", url)
                        builder.withStyle(
                            SpanStyle(
                                color = Color(0xFF60A5FA),
                                fontWeight = FontWeight.Medium,
                                textDecoration = TextDecoration.Underline,
                            ),
                        ) { append(url) }
                        builder.pop()
                    }
                    nameMention != null -> {
                        val lower = nameMention.lowercase(Locale.ROOT)
                        // "everyone" and "here" always use the highlight pill and get no
                        // USER_MENTION annotation, so they cannot be tapped.
                        if (lower == "everyone" || lower == "here") {
                            builder.pushStringAnnotation("PILL_BG", "#1D4ED840")
                            builder.withStyle(mentionSpanStyle(true)) { append("\u00a0@$nameMention\u00a0") }
                            builder.pop()
                        } else {
                            val member = membersByName[lower]
                            // Self is decided by username, ignoring case, separately from the
                            // roster lookup.
                            val isSelf = currentUser?.username?.equals(nameMention, ignoreCase = true) == true
                            // An id of 0 means the name could not be resolved to a user.
                            val id = when {
                                member != null -> member.id
                                isSelf && currentUser != null -> currentUser.id
                                else -> 0
                            }
                            // Same label order as for numeric mentions, with the name as typed as
                            // the last fallback.
                            val label = member?.let { it.nickname?.takeIf { nick -> !nick.isBlank() } ?: it.displayName }
                                ?: if (isSelf) currentUser!!.displayName else nameMention
                            if (id > 0) {
                                builder.pushStringAnnotation("USER_MENTION", id.toString())
                                builder.pushStringAnnotation("PILL_BG", if (isSelf) "#1D4ED840" else "#1E3A5F")
                                builder.withStyle(mentionSpanStyle(isSelf)) { append("\u00a0@$label\u00a0") }
                                builder.pop()
                                builder.pop()
                            } else {
                                // Unknown name: keep the typed text in a neutral pill.
                                builder.pushStringAnnotation("PILL_BG", "#1E3A5F")
                                builder.withStyle(mentionSpanStyle(false)) { append("\u00a0@$nameMention\u00a0") }
                                builder.pop()
                            }
                        }
                    }
                    channelName != null -> {
                        // An unknown channel name stays plain "#name" text, with no pill and no
                        // tap target.
                        val channel = channelsByName[channelName.lowercase(Locale.ROOT)]
                        if (channel != null) {
                            builder.pushStringAnnotation("CHANNEL_MENTION", channel.id.toString())
                            builder.pushStringAnnotation("PILL_BG", "#1E3A5F")
                            builder.withStyle(SpanStyle(color = Color(0xFF60A5FA), fontWeight = FontWeight.Bold)) {
                                append("\u00a0#${channel.name}\u00a0")
                            }
                            builder.pop()
                            builder.pop()
                        } else {
                            builder.append("#$channelName")
                        }
                    }
                    // Bold text is also forced to white. Underline and italic keep the body
                    // colour, and strike-through is greyed.
                    bold != null -> {
                        builder.withStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.Bold)) { append(bold) }
                    }
                    underline != null -> {
                        builder.withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append(underline) }
                    }
                    strike != null -> {
                        builder.withStyle(
                            SpanStyle(color = Color(0xFFA3A3A3), textDecoration = TextDecoration.LineThrough),
                        ) { append(strike) }
                    }
                    italic != null -> {
                        builder.withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(italic) }
                    }
                    spoiler != null -> {
                        // Post-increment, so the first spoiler gets index 0.
                        val index = spoilerIndex++
                        val isRevealed = index in revealedSpoilers
                        builder.pushStringAnnotation("SPOILER", index.toString())
                        // Concealed spoilers use the same colour for text and background.
                        if (isRevealed) {
                            builder.withStyle(SpanStyle(color = Color.White, background = Color(0xFF282828))) {
                                // Concealed and revealed spoilers append the same text, so offsets
                                // do not shift when a spoiler is toggled.
                                append(" $spoiler ")
                            }
                        } else {
                            builder.withStyle(SpanStyle(color = Color(0xFF2E2E2E), background = Color(0xFF2E2E2E))) {
                                append(" $spoiler ")
                            }
                        }
                        builder.pop()
                    }
                    else -> builder.append(m.value)
                }
                // range.last is inclusive, hence the plus one.
                cursor = m.range.last + 1
            }
            // Trailing plain text after the last token.
            if (cursor < text.length) builder.append(text.substring(cursor))
            // The map is copied so the remembered value does not share the builder's mutable map.
            builder.toAnnotatedString() to inlineMap.toMap()
        }.getOrElse {
            // Any exception while building gives the raw text with no styling, pills, tap targets
            // or inline images.
            AnnotatedString(text) to emptyMap()
        }
    }
    // Written by onTextLayout after each layout and read by both the pill painter and the tap
    // handler.
    var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    // The gesture coroutine below is keyed only on text, so it survives recompositions. These
    // holders let it see the latest string, channel map and callbacks without restarting.
    val currentAnnotated by rememberUpdatedState(annotated)
    val currentChannelsById by rememberUpdatedState(channelsById)
    val currentOnUserMention by rememberUpdatedState(onUserMention)
    val currentOnChannelMention by rememberUpdatedState(onChannelMention)
    val currentOnInviteUrl by rememberUpdatedState(onInviteUrl)
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    val currentOnDoubleTap by rememberUpdatedState(onDoubleTap)
    // Line height is the body size plus six, e.g. 21 sp for a 15 sp body, or a fixed 40 sp in
    // jumbo mode so the enlarged emoji fit.
    Text(
        text = annotated,
        color = BrivotorColors.textPrimary,
        fontSize = fontSize.sp,
        lineHeight = (if (isJumbo) 40 else fontSize + 6).sp,
        modifier = Modifier
            .drawBehind {
                // Paints a rounded pill behind every PILL_BG range, one per
                // visual line the range covers.
                val layout = layoutResult ?: return@drawBehind
                // The string can be newer than the stored layout for one frame, so offsets below
                // are clamped to the length of the laid-out text.
                val a = currentAnnotated
                if (a.isEmpty()) return@drawBehind
                val len = layout.layoutInput.text.length
                if (len <= 0) return@drawBehind
                // Pill geometry: 6 dp corners, and the rectangle grows 1.5 dp to the left and
                // right and shrinks 1 dp at the top and bottom compared with the glyph boxes.
                val radius = 6.dp.toPx()
                val padX = 1.dp.toPx()
                val padY = 1.5.dp.toPx()
                val anns = a.getStringAnnotations("PILL_BG", 0, a.length)
                for (ann in anns) {
                    // Each annotation is guarded on its own, so one bad range or colour does not
                    // stop the others from drawing.
                    runCatching {
                        val start = ann.start.coerceIn(0, len - 1)
                        // An annotation's end is exclusive, so the last covered character is end -
                        // 1. A range from 4 until 10 covers characters 4 through 9.
                        val end = (ann.end - 1).coerceIn(start, len - 1)
                        // The two fixed pill tokens map directly to colours. Any other item, such
                        // as a role's eight-digit value, goes through parseHexColor with the
                        // default pill colour as fallback.
                        val bgColor = when (ann.item) {
                            "#1D4ED840" -> Color(0x472563EB)
                            "#1E3A5F" -> Color(0x3D3B82F6)
                            else -> parseHexColor(ann.item, Color(0x3D3B82F6))
                        }
                        val startLine = layout.getLineForOffset(start)
                        val endLine = layout.getLineForOffset(end)
                        var line = startLine
                        while (line <= endLine) {
                            val lineStart = layout.getLineStart(line).coerceAtLeast(start)
                            // getLineEnd with visibleEnd true leaves out trailing whitespace, and
                            // minus one turns it into the last visible character, clamped into the
                            // range.
                            val lineEnd = (layout.getLineEnd(line, true) - 1)
                                .coerceAtLeast(lineStart)
                                .coerceAtMost(end)
                            // The boxes of the first and last characters on this line give the
                            // pill's horizontal extent; min and max cover right-to-left text,
                            // where their order flips.
                            val startBox = layout.getBoundingBox(lineStart)
                            val endBox = layout.getBoundingBox(lineEnd)
                            // The pill is widened horizontally and shrunk
                            // vertically relative to the glyph bounding boxes.
                            val left = (minOf(startBox.left, endBox.left) - padY).coerceAtLeast(0f)
                            // The right edge is clamped to the canvas width (and the left edge to
                            // zero), so a pill at the edge is not drawn outside the Text.
                            val right = (maxOf(startBox.right, endBox.right) + padY).coerceAtMost(size.width)
                            val top = minOf(startBox.top, endBox.top) + padX
                            val bottom = maxOf(startBox.bottom, endBox.bottom) - padX
                            // Skips empty rectangles, e.g. when shrinking by 1 dp leaves no
                            // height.
                            if (right > left && bottom > top) {
                                drawRoundRect(
                                    color = bgColor,
                                    topLeft = Offset(left, top),
                                    size = Size(right - left, bottom - top),
                                    cornerRadius = CornerRadius(radius, radius),
                                )
                            }
                            line++
                        }
                    }
                }
            }
            .pointerInput(text) {
                // Passing null for onDoubleTap when there is no handler lets detectTapGestures
                // report single taps without waiting for the double-tap timeout.
                detectTapGestures(
                    onDoubleTap = if (currentOnDoubleTap != null) {
                        { _ -> currentOnDoubleTap?.invoke() }
                    } else {
                        null
                    },
                    onLongPress = { currentOnLongPress?.invoke() },
                    onTap = { offset ->
                        runCatching {
                            val layout = layoutResult ?: return@detectTapGestures
                            val a = currentAnnotated
                            if (a.isEmpty()) return@detectTapGestures
                            // The character under the finger, clamped so that a stale layout
                            // cannot give an offset past the end of the current string.
                            val offsetRaw = layout.getOffsetForPosition(offset).coerceIn(0, a.length)
                            // A spoiler at the tap position takes priority: toggle it and stop.
                            val spoilerAnnotation = a.getStringAnnotations(
                                "SPOILER", offsetRaw, offsetRaw,
                            ).firstOrNull()
                            // Toggling replaces the set, which is a remember key above, so the
                            // string is rebuilt with the spoiler's new colours.
                            if (spoilerAnnotation != null) {
                                val idx = spoilerAnnotation.item.toIntOrNull()
                                if (idx != null) {
                                    revealedSpoilers = if (idx in revealedSpoilers) {
                                        revealedSpoilers - idx
                                    } else {
                                        revealedSpoilers + idx
                                    }
                                }
                                return@detectTapGestures
                            }
                            // Only positive ids from USER_MENTION reach the callback, so an
                            // unresolved mention swallows the tap.
                            val userAnnotation = a.getStringAnnotations("USER_MENTION", offsetRaw, offsetRaw).firstOrNull()
                            if (userAnnotation != null) {
                                val id = userAnnotation.item.toIntOrNull() ?: 0
                                if (id > 0) currentOnUserMention(id)
                                return@detectTapGestures
                            }
                            // The channel is looked up in the latest map at tap time; an id that
                            // is no longer present is ignored.
                            val chanAnnotation = a.getStringAnnotations("CHANNEL_MENTION", offsetRaw, offsetRaw).firstOrNull()
                            if (chanAnnotation != null) {
                                val id = chanAnnotation.item.toIntOrNull() ?: 0
                                val target = currentChannelsById[id]
                                if (target != null) currentOnChannelMention(target)
                                return@detectTapGestures
                            }
                            // Invite links go to the caller when it handles them;
                            // every other URL opens in the browser.
                            val urlAnnotation = a.getStringAnnotations("URL", offsetRaw, offsetRaw).firstOrNull()
                            if (urlAnnotation != null) {
                                val rawUrl = urlAnnotation.item
                                // Matches invite links, ignoring case and with an optional www
                                // prefix, under an /invite/ or /gg/ path. Group 1 is the code,
                                // made of letters, digits, dots, dashes and underscores.
                                val inviteMatch = Regex(
                                    "https?://(?:www\\.)?chat\\.example/(?:invite|gg)/([A-Za-z0-9_.-]+)",
                                    RegexOption.IGNORE_CASE,
                                ).find(rawUrl)
                                // A matching invite goes to the caller only when a handler exists;
                                // otherwise it falls through to the browser like any other link.
                                if (inviteMatch != null && currentOnInviteUrl != null) {
                                    currentOnInviteUrl?.invoke(inviteMatch.groupValues[1])
                                } else {
                                    // The surrounding runCatching absorbs any exception from
                                    // starting the activity, so a link that no app can open does
                                    // nothing instead of crashing.
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl)))
                                }
                            }
                        }
                    },
                )
            },
        inlineContent = inlineContent,
        onTextLayout = { layoutResult = it },
    )
}
