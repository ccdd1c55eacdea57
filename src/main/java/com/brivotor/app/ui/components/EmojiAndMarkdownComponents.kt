/*
 * Renders an emoji picker as a modal bottom sheet and defines the regexes for chat markup: inline
 * tokens, fenced code blocks, and messages made only of custom emoji. The picker merges the active
 * server's custom emojis with the member's other server emojis, drops duplicates, and sorts the
 * active server first. A trimmed, lowercased search query switches the grid between search results
 * and browsing by the selected tab. Every derived list is memoised with remember and recomputed
 * only when its keys change, and selecting an emoji is handed to the onSelectEmoji callback.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.ServerEmojiItem
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.ui.theme.BrivotorSegmentChip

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
 * Matches text made of one to three custom emoji tags or colon shortcodes, with optional leading
 * whitespace, so ":a::b:" matches and four shortcodes do not.
 */
private val JUMBO_CUSTOM_ONLY_REGEX = Regex(
    "^\\s*(?:(?:<a?:[A-Za-z0-9_]{2,32}:\\d+>)|(?::[A-Za-z0-9_]{2,32}:)\\s*){1,3}$"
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
                            label = "${category.icon} ${category.title}",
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
                            searchCustomHeader(filteredCustomEmojis)
                        }
                        // The index is part of each key because lazy grids need unique keys and
                        // the other fields alone might repeat.
                        itemsIndexed(
                            filteredCustomEmojis,
                            key = { index, emoji -> "sc_${emoji.serverId}_${emoji.id}_${emoji.name}_$index" }
                        ) { _, emoji ->
                            CustomEmojiCell(emoji, forReaction, onSelectEmoji)
                        }
                    }
                    if (filteredStandardEmojis.isNotEmpty()) {
                        item(key = "hdr_search_std", span = { GridItemSpan(maxLineSpan) }) {
                            searchStandardHeader(filteredStandardEmojis)
                        }
                        // Standard keys take a different prefix from custom keys, so the two
                        // sections in the same grid never share a key.
                        itemsIndexed(
                            filteredStandardEmojis,
                            key = { index, emoji -> "ss_${index}_${emoji.emoji}" }
                        ) { _, emoji ->
                            StandardEmojiCell(emoji, onSelectEmoji)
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
                                serverGroupHeader(first, label, group)
                            }
                            itemsIndexed(
                                group,
                                key = { index, emoji -> "ce_${serverId}_${emoji.id}_${emoji.name}_$index" }
                            ) { _, emoji ->
                                CustomEmojiCell(emoji, forReaction, onSelectEmoji)
                            }
                        }
                    }
                } else {
                    // The tab id is part of the key, so switching categories gives every cell a
                    // new key rather than reusing the previous tab's items.
                    itemsIndexed(
                        filteredStandardEmojis,
                        key = { index, emoji -> "std_${selectedTab.value}_${index}_${emoji.emoji}" }
                    ) { _, emoji ->
                        StandardEmojiCell(emoji, onSelectEmoji)
                    }
                }
            }
        }
    }
}
