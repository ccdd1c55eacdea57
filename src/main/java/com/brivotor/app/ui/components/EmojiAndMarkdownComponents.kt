/*
 * Renders an emoji picker as a modal bottom sheet and defines the regexes for chat markup: inline
 * tokens, fenced code blocks, and messages made only of custom emoji. The picker merges the active
 * server's custom emojis with the member's other server emojis, drops duplicates, and sorts the
 * active server first. A trimmed, lowercased search query switches the grid between search results
 * and browsing by the selected tab. Every derived list is memoised with remember and recomputed
 * only when its keys change, and selecting an emoji is handed to the onSelectEmoji callback.
 */
package com.brivotor.app.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.MemberModel
import com.brivotor.app.model.RoleModel
import com.brivotor.app.model.ServerEmojiItem
import com.brivotor.app.model.UserProfile
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorSegmentChip
import com.brivotor.app.ui.theme.CodeBlockCard
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.ui.theme.parseHexColor
import java.util.Locale

/**
 * Matches a fenced block opened by three backticks: group 1 is an optional language tag of
 * letters, digits, underscore, plus or minus, and group 2 is the body taken lazily, so two fences
 * on a page make two matches and not one large one.
 */
private val FENCE_BLOCK_REGEX = Regex("```([A-Za-z0-9_+-]*)\\n?([\\s\\S]*?)```")

private val INLINE_TOKEN_REGEX = Regex(
    "(`[^`\\n]+`)" +
        "|(<a?:([A-Za-z0-9_]{2,32}):(\\d+)>)" +
        "|(:([A-Za-z0-9_]{2,32}):)" +
        "|(<@!?(\\d+)>)" +
        "|(<@&(\\d+)>)" +
        "|(<#(\\d+)>)" +
        "|(https?://[^\\s<>]+)" +
        "|((?<![A-Za-z0-9_])@(everyone|here|[A-Za-z0-9_.]{2,32}))" +
        "|((?<![A-Za-z0-9_#])#([A-Za-z0-9_-]{2,48}))" +
        "|(\\*\\*([^*\\n]+)\\*\\*)" +
        "|(__([^_\\n]+)__)" +
        "|(~~([^~\\n]+)~~)" +
        "|(\\*([^*\\n]+)\\*)" +
        "|(\\|\\|([^|\\n]+(?:\\|[^|\\n]+)*)\\|\\|)"
)

/**
 * forReaction changes only the title text and is passed on to each custom cell. The sheet never
 * closes itself after a selection, and onDismiss is called only by the close button or the sheet's
 * own dismiss request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrivotorEmojiPickerSheet(
    activeServerId: Int,
    activeServerEmojis: List<ServerEmojiItem>,
    memberEmojis: List<ServerEmojiItem>,
    forReaction: Boolean = false,
    onDismiss: () -> Unit,
    onSelectEmoji: (String) -> Unit
) {
    // Raw search text is kept as typed, so the field shows the colons and spaces that cleanQuery
    // strips.
    val query = remember { mutableStateOf("") }

    // Merges active-server and member emojis, dropping repeated ids and repeated server/name pairs,
    // then puts the active server first.
    val mergedCustomEmojis = remember(activeServerEmojis, memberEmojis, activeServerId) {
        val out = mutableListOf<ServerEmojiItem>()
        val seenIds = mutableSetOf<Int>()
        val seenNames = mutableSetOf<String>()

        // The key is lowercased, so "Cat" and "cat" on the same server count as one emoji. The id
        // is recorded before the name check, so an item rejected for its name still blocks any
        // later item with the same id.
        fun pushIfNew(item: ServerEmojiItem) {
            val key = "${item.serverId}:${item.name.lowercase()}"
            if (!seenIds.add(item.id)) return
            if (!seenNames.add(key)) return
            out.add(item)
        }

        // Active-server emojis that have no positive serverId take activeServerId, so they group
        // and sort with that server: serverId 0 with active 7 becomes 7.
        activeServerEmojis.forEach { e ->
            pushIfNew(if (e.serverId <= 0 && activeServerId > 0) e.copy(serverId = activeServerId) else e)
        }
        memberEmojis.forEach { pushIfNew(it) }
        // The descending boolean puts true first, so with active 7 and items on servers 3 and 7,
        // server 7 comes first, then 3, then ascending ids, and within a server names sort
        // alphabetically.
        out.sortedWith(
            compareByDescending<ServerEmojiItem> { it.serverId == activeServerId && activeServerId > 0 }
                .thenBy { it.serverId }
                .thenBy { it.name.lowercase() }
        )
    }
    val showCustomTab = mergedCustomEmojis.isNotEmpty()

    // Keyed on showCustomTab, so the selected tab resets to "custom" when custom emojis first
    // appear, and to "popular" when they all disappear.
    val selectedTab = remember(showCustomTab) {
        mutableStateOf(if (showCustomTab) "custom" else "popular")
    }

    // "  :Smile: " becomes "smile". Only leading and trailing colons are stripped, so that both
    // typed shortcodes and plain names match.
    val cleanQuery = query.value.trim().trim(':').lowercase()

    // A query matches an emoji by substring of either the emoji name or its server name, so typing
    // a server's name lists all of that server's emojis.
    val filteredCustomEmojis = remember(mergedCustomEmojis, cleanQuery) {
        if (cleanQuery.isEmpty()) mergedCustomEmojis
        else mergedCustomEmojis.filter {
            it.name.lowercase().contains(cleanQuery) || it.serverName.lowercase().contains(cleanQuery)
        }
    }

    // With a query, every standard category is searched by keywords or by emoji text. Without one,
    // only the selected tab's category is shown, and the list is empty when no category id equals
    // the tab, as on "custom".
    val filteredStandardEmojis = remember(cleanQuery, selectedTab.value) {
        if (cleanQuery.isNotEmpty()) {
            BrivotorEmojiData.allStandardFlat.filter {
                it.keywords.contains(cleanQuery) || it.emoji.contains(cleanQuery)
            }
        } else {
            BrivotorEmojiData.categories.find { it.id == selectedTab.value }?.items.orEmpty()
        }
    }

    // groupBy keeps the order in which each key first appears, so the groups follow the sort above
    // and the active server's group comes first.
    val groupedCustomByServer = remember(filteredCustomEmojis, activeServerId) {
        filteredCustomEmojis.groupBy { it.serverId }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = BrivotorColors.bgApp,
        contentColor = BrivotorColors.textPrimary,
        tonalElevation = 0.dp
    ) {
        // The sheet is capped at 76% of the available height, and the grid fills whatever is left
        // below the header, the search field and the tabs.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.76f)
                .background(BrivotorColors.bgApp)
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        text = if (forReaction) "Tepki Emojisi Seç" else "Emoji Seçici",
                        color = Color.White,
                        fontSize = 16.5.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // The count is of merged custom emojis after deduplication, not of the
                    // filtered list.
                    Text(
                        text = if (mergedCustomEmojis.isNotEmpty()) "${mergedCustomEmojis.size} sunucu emojisi • Standart emojiler" else "Standart emojiler",
                        color = BrivotorColors.textSecondary,
                        fontSize = 11.5.sp
                    )
                }
                // The close button uses the same callback as the sheet's dismiss request, so both
                // paths run the same caller logic.
                IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                    IoniconsGlyph(
                        name = "close-outline",
                        color = Color.White,
                        size = 20.dp
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    EmojiPickerText("Ara...", fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                leadingIcon = {
                    IoniconsGlyph(name = "search-outline", color = Color.White.copy(alpha = 0.4f), size = 13.dp)
                },
                trailingIcon = if (query.value.isNotEmpty()) {
                    {
                        // Present only while the query is non-empty, and clearing it brings back
                        // the tab row and browsing mode.
                        IoniconsGlyph(
                            name = "close-circle",
                            color = Color(0xFF6B7586),
                            size = 13.dp,
                            modifier = Modifier.clickable(enabled = query.value.isNotEmpty()) { query.value = "" }
                        )
                    }
                } else null,
                singleLine = true,
                shape = RoundedCornerShape(11.dp),
                colors = brivotorFieldColors()
            )

            Spacer(Modifier.height(8.dp))

            // The tabs are hidden during a search because search results cover all categories and
            // custom emojis regardless of the selected tab.
            if (cleanQuery.isEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The server chip is always offered, and with no custom emojis that tab shows
                    // the no_custom message.
                    BrivotorSegmentChip(
                        label = "Sunucu (${mergedCustomEmojis.size})",
                        selected = selectedTab.value == "custom",
                        onClick = { selectedTab.value = "custom" }
                    )
                    BrivotorEmojiData.categories.forEach { category ->
                        BrivotorSegmentChip(
                            label = "${category.tabIcon} ${category.label}",
                            selected = selectedTab.value == category.id,
                            onClick = { selectedTab.value = category.id }
                        )
                    }
                }
                HorizontalDivider(color = BrivotorColors.border)
            }

            // Adaptive columns fit as many cells of at least 46dp as the width allows, and headers
            // use maxLineSpan to take a whole row.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(46.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Search mode lists custom results before standard ones, each under a header, and
                // shows a single empty message only when both lists are empty.
                if (cleanQuery.isNotEmpty()) {
                    if (filteredCustomEmojis.isNotEmpty()) {
                        item(key = "hdr_search_custom", span = { GridItemSpan(maxLineSpan) }) {
                            ServerEmojiHeader(filteredCustomEmojis)(this)
                        }
                        // The index is part of each key because lazy grids need unique keys and
                        // the other fields alone might repeat.
                        itemsIndexed(
                            filteredCustomEmojis,
                            key = { index, emoji -> "sc_${emoji.serverId}_${emoji.id}_${emoji.name}_$index" }
                        ) { index, _ ->
                            CustomEmojiItem(filteredCustomEmojis, forReaction, onSelectEmoji)(this, index)
                        }
                    }
                    if (filteredStandardEmojis.isNotEmpty()) {
                        item(key = "hdr_search_std", span = { GridItemSpan(maxLineSpan) }) {
                            StandardEmojiHeader(filteredStandardEmojis)(this)
                        }
                        // Standard keys take a different prefix from custom keys, so the two
                        // sections in the same grid never share a key.
                        itemsIndexed(
                            filteredStandardEmojis,
                            key = { index, emoji -> "ss_${index}_${emoji.emoji}" }
                        ) { index, _ ->
                            StandardEmojiItem(filteredStandardEmojis, onSelectEmoji)(this, index)
                        }
                    }
                    if (filteredCustomEmojis.isEmpty() && filteredStandardEmojis.isEmpty()) {
                        item(key = "empty_search", span = { GridItemSpan(maxLineSpan) }) {
                            emptySearchMessage()
                        }
                    }
                } else if (selectedTab.value == "custom") {
                    if (mergedCustomEmojis.isEmpty()) {
                        item(key = "no_custom", span = { GridItemSpan(maxLineSpan) }) {
                            noCustomEmojisMessage()
                        }
                    } else {
                        // Each server group emits a full-width header followed by its cells, and
                        // because groupBy keys are unique, each srv_grp_ key is unique too.
                        groupedCustomByServer.forEach { (serverId, group) ->
                            val first = group.first()
                            // Blank server names fall back to a label that depends on whether the
                            // group is the active server.
                            val label = first.serverName.ifBlank {
                                if (serverId == activeServerId) "Bu Sunucu" else "Sunucu Emojileri"
                            }
                            item(key = "srv_grp_$serverId", span = { GridItemSpan(maxLineSpan) }) {
                                ServerEmojiRowItem(first, label, group)(this)
                            }
                            itemsIndexed(
                                group,
                                key = { index, emoji -> "ce_${serverId}_${emoji.id}_${emoji.name}_$index" }
                            ) { index, _ ->
                                EmojiPickerItemContent(group, forReaction, onSelectEmoji)(this, index)
                            }
                        }
                    }
                } else {
                    // The tab id is part of the key, so switching categories gives every cell a
                    // new key rather than reusing the previous tab's items.
                    itemsIndexed(
                        filteredStandardEmojis,
                        key = { index, emoji -> "std_${selectedTab.value}_${index}_${emoji.emoji}" }
                    ) { index, _ ->
                        StandardEmojiItem(filteredStandardEmojis, onSelectEmoji)(this, index)
                    }
                }
            }
        }
    }
}

/*
 * Two private composables draw tappable tiles for an emoji picker grid: one loads a server emoji's
 * image from its URL, the other shows a standard emoji as text. Both share the same rounded,
 * bordered surface on the hover background. Neither sets a width, so the grid decides it. Clicks
 * go straight to the caller's onClick with no emoji argument, so each callback must already be
 * bound to its tile.
 */
// Grid cell for a custom server emoji; animated emoji get a small badge in the corner.
@Composable
internal fun CustomEmojiGridCell(
    emoji: ServerEmojiItem,
    onClick: () -> Unit
) {
    // clip comes before clickable so the press ripple stays inside the 10 dp rounded corners.
    Surface(
        modifier = Modifier
            .height(48.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = BrivotorColors.bgHover,
        tonalElevation = 0.dp,
        border = androidx.compose.foundation.BorderStroke(1.dp, BrivotorColors.border)
    ) {
        // The 4 dp padding leaves 40 dp of the 48 dp height, which fits the 30 dp image and sets
        // the corner where the badge sits.
        Box(
            modifier = Modifier.fillMaxSize().padding(4.dp),
            contentAlignment = Alignment.Center
        ) {
            // The description wraps the name in colons, so "wave" becomes ":wave:". Fit keeps the
            // image's aspect ratio inside the 30 dp box.
            AsyncImage(
                model = emoji.imageUrl,
                contentDescription = ":${emoji.name}:",
                modifier = Modifier.size(30.dp),
                contentScale = ContentScale.Fit
            )
            if (emoji.animated) {
                // The badge is drawn after the image, so it overlays the image's bottom-right
                // corner. The 0.85 alpha lets a little of the image show through.
                Surface(
                    modifier = Modifier.align(Alignment.BottomEnd),
                    shape = RoundedCornerShape(3.dp),
                    color = BrivotorColors.bgApp.copy(alpha = 0.85f),
                    tonalElevation = 0.dp
                ) {
                    Text(
                        text = "GIF",
                        color = BrivotorColors.textPrimary,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.padding(horizontal = 3.dp, vertical = 1.dp)
                    )
                }
            }
        }
    }
}

// Grid cell for a standard emoji rendered as text.
@Composable
internal fun StandardEmojiGridCell(
    emoji: String,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = BrivotorColors.bgHover,
        tonalElevation = 0.dp,
        border = androidx.compose.foundation.BorderStroke(1.dp, BrivotorColors.border)
    ) {
        // Unlike the custom cell, this one has no inner padding, so the text centers in the full
        // 46 dp tile.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The string is drawn exactly as passed, at 21 sp, and nothing limits it to one
            // character.
            Text(text = emoji, fontSize = 21.sp)
        }
    }
}

@Composable
fun ReactionEmojiVisual(
    emoji: String,
    emojiUrls: Map<String, String>,
    size: Dp = 15.dp
) {
    val cleanEmoji = emoji.trim()
    val name = remember(cleanEmoji) {
        if (cleanEmoji.startsWith("<") && cleanEmoji.endsWith(">") && cleanEmoji.contains(":")) {
            val parts = cleanEmoji.removePrefix("<").removeSuffix(">").split(':')
            if (parts.size >= 2) parts[1] else null
        } else if (cleanEmoji.startsWith(":") && cleanEmoji.endsWith(":") && cleanEmoji.length > 2) {
            cleanEmoji.removeSurrounding(":")
        } else null
    }

    val cdnUrl = if (name != null) emojiUrls[name.lowercase()] else null

    if (cdnUrl != null) {
        AsyncImage(
            model = cdnUrl,
            contentDescription = name,
            modifier = Modifier.size(size),
            contentScale = ContentScale.Fit
        )
    } else {
        Text(
            text = if (name != null) ":$name:" else cleanEmoji,
            color = Color.White,
            fontSize = (size.value - 1.5f).sp
        )
    }
}

fun doesMessageMentionMe(rawContent: String, currentUser: UserProfile?): Boolean {
    if (rawContent.isBlank() || currentUser == null) return false
    if (rawContent.contains("<@${currentUser.id}>") || rawContent.contains("<@!${currentUser.id}>")) {
        return true
    }
    val everyoneRegex = Regex("(?<![A-Za-z0-9_])@(everyone|here)(?![A-Za-z0-9_])", RegexOption.IGNORE_CASE)
    if (everyoneRegex.containsMatchIn(rawContent)) return true
    val escapedUsername = Regex.escape(currentUser.username)
    if (escapedUsername.isEmpty()) return false
    val namePattern = Regex("(?<![A-Za-z0-9_])@" + escapedUsername + "(?![A-Za-z0-9_])", RegexOption.IGNORE_CASE)
    return namePattern.containsMatchIn(rawContent)
}

@Composable
fun BrivotorRichMessageText(
    raw: String,
    fontSize: Int,
    profile: UserProfile? = null,
    members: List<MemberModel> = emptyList(),
    roles: List<RoleModel> = emptyList(),
    channels: List<ChannelModel> = emptyList(),
    emojis: Map<String, String> = emptyMap(),
    onMentionClick: (Int) -> Unit = {},
    onChannelClick: (ChannelModel) -> Unit = {},
    onInviteUrl: ((String) -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    onDoubleTap: (() -> Unit)? = null,
    onCodeCopy: () -> Unit = {},
) {
    val codeBlocks = remember(raw) { FENCE_BLOCK_REGEX.findAll(raw).toList() }

    if (codeBlocks.isEmpty()) {
        RichParagraphSegment(raw, fontSize, profile, members, roles, channels, emojis, onMentionClick, onChannelClick, onInviteUrl, onLongPress, onDoubleTap)
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        var lastIndex = 0
        codeBlocks.forEach { match ->
            val before = raw.substring(lastIndex, match.range.first).trim(*charArrayOf())
            if (before.isNotEmpty()) {
                RichParagraphSegment(before, fontSize, profile, members, roles, channels, emojis, onMentionClick, onChannelClick, onInviteUrl, onLongPress, onDoubleTap)
            }
            CodeBlockCard(
                lang = match.groupValues[1],
                code = match.groupValues[2].trimEnd(),
                onCopy = onCodeCopy
            )
            lastIndex = match.range.last + 1
        }
        val trailing = raw.substring(lastIndex).trim(*charArrayOf())
        if (trailing.isNotEmpty()) {
            RichParagraphSegment(trailing, fontSize, profile, members, roles, channels, emojis, onMentionClick, onChannelClick, onInviteUrl, onLongPress, onDoubleTap)
        }
    }
}

/*
 * Turns one paragraph of chat markup into a styled AnnotatedString with inline emoji images,
 * mention pills, links and tappable spoilers, and shows it in a Text. Parsing runs inside a
 * remember block keyed on the text, the rosters and the set of revealed spoilers, so it reruns
 * only when one of those changes. The layout result is stored through onTextLayout in state that
 * both the drawBehind pill painter and the tap handler read, and neither does anything until the
 * first layout has arrived. A tap finds the character under the finger and acts on the annotation
 * tags written during parsing, checked in a fixed priority order.
 */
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
internal fun RichParagraphSegment(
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

/*
 * Each helper only reads or assigns the value of a Compose state object that it is handed, so the
 * caller owns every state and the helpers hold none of their own. A read made during composition
 * is tracked by Compose, and an assignment schedules recomposition of whatever read that state.
 * mentionSpanStyle stands apart and builds a new SpanStyle on each call.
 */
// State readers and writers and mention span styling for the emoji and markdown components.

internal fun setEmojiPickerQuery(state: MutableState<String>, value: String) {
    // Replaces the whole string, so the last write wins.
    state.value = value
}

private fun brivotorEmojiPickerSheetSetState11(state: MutableState<String>, value: String) {
    state.value = value
}

// Returns the value of the given match group, or null when the index is past the group count
// or the group did not participate in the match.
private fun richParagraphSegmentGroup(matchResult: MatchResult, index: Int): String? {

    // For a pattern with two capture groups, groups.size is 3 because group 0 is the whole match,
    // so index 3 returns null instead of throwing.
    return if (index < matchResult.groups.size) matchResult.groups[index]?.value else null

}

private fun richParagraphSegmentIds(state: MutableState<Set<Int>>): Set<Int> {

    return state.value

}

private fun richParagraphSegmentLayout(state: MutableState<TextLayoutResult?>): TextLayoutResult? {

    return state.value

}

private fun richParagraphSegmentAnnotated(state: State<AnnotatedString>): AnnotatedString {

    return state.value

}

private fun richParagraphSegmentChannels(state: State<Map<Int, ChannelModel>>): Map<Int, ChannelModel> {

    return state.value

}

private fun richParagraphSegmentOnIdClick(state: State<((Int) -> Unit)>): (Int) -> Unit {

    return state.value

}

private fun richParagraphSegmentOnChannelClick(state: State<((ChannelModel) -> Unit)>): (ChannelModel) -> Unit {

    return state.value

}

private fun richParagraphSegmentOnTextClick(state: State<((String) -> Unit)>): (String) -> Unit {

    return state.value

}

private fun richParagraphSegmentOnClick(state: State<(() -> Unit)>): () -> Unit {

    return state.value

}

private fun richParagraphSegmentOnLongClick(state: State<(() -> Unit)>): () -> Unit {

    return state.value

}

private fun richParagraphSegmentSetIds(state: MutableState<Set<Int>>, value: Set<Int>) {

    state.value = value

}

/**
 * Takes a non-null layout although the state allows null, so this setter can fill the state but
 * never clear it.
 */
private fun richParagraphSegmentSetLayout(state: MutableState<TextLayoutResult?>, value: TextLayoutResult) {

    state.value = value

}

private fun mentionSpanStyle(isSelfMention: Boolean): SpanStyle {

    // Both branches use the same color, so a self mention differs only by being ExtraBold rather
    // than Bold.
    return if (isSelfMention) {

        SpanStyle(color = Color(0xFF60A5FA), fontWeight = FontWeight.ExtraBold)

    } else {

        SpanStyle(color = Color(0xFF60A5FA), fontWeight = FontWeight.Bold)

    }

}

/** Shown when neither server nor standard emojis match the search. */
@Composable
private fun emptySearchMessage() {
    Text("Aramanla eşleşen emoji yok.", color = BrivotorColors.textMuted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 16.dp))
}

/** Shown on the server tab when no server of the user has emojis. */
@Composable
private fun noCustomEmojisMessage() {
    Text("Henüz sunucu emojisi yok.", color = BrivotorColors.textMuted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 16.dp))
}

@Composable
private fun EmojiPickerText(text: String, fontSize: TextUnit, maxLines: Int, overflow: TextOverflow) {
    Text(text, fontSize = fontSize, maxLines = maxLines, overflow = overflow)
}

/** The picker's glyphs by their icon-set names, drawn with the matching Material icons. */
@Composable
private fun IoniconsGlyph(name: String, color: Color, size: Dp, modifier: Modifier = Modifier) {
    val icon = when (name) {
        "search-outline" -> Icons.Filled.Search
        "close-circle" -> Icons.Filled.Cancel
        else -> Icons.Filled.Close
    }
    Icon(icon, contentDescription = null, tint = color, modifier = modifier.size(size))
}
