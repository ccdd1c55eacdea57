/*
 * The two universal searches: the active server's (recent messages, members, channels, media,
 * pins, links, files, and a search of all its channels with filters) and the direct messages'
 * (media, recent, people and groups, pins, links, files, and a search of the conversations), each
 * scoped to one conversation when it was opened from that chat. Found messages jump to their place
 * in the chat.
 */
package com.brivotor.app.ui.screens

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.DmConversation
import com.brivotor.app.model.MemberModel
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorFullscreenVideoPlayer
import com.brivotor.app.ui.theme.BrivotorMediaGridSkeleton
import com.brivotor.app.ui.theme.BrivotorSegmentChip
import com.brivotor.app.ui.theme.LoadingPlaceholder
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.ui.theme.formatCompactRelativeTimeTurkish
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

private val URL_RE = Regex("https?://[^\\s<>]+")

/** The filters the server search offers; a "has" filter replaces the one chosen before. */
private val SERVER_FILTERS = listOf(
    MoreFilterOpt("has", "Bağlantı", "link", "İçerik"),
    MoreFilterOpt("has", "Resim", "image", "İçerik"),
    MoreFilterOpt("has", "Video", "video", "İçerik"),
    MoreFilterOpt("has", "Dosya", "file", "İçerik"),
    MoreFilterOpt("pinned", "Sabitlenmiş", "1", "Durum"),
)

/** Each image and video attachment of the messages as one gallery entry, in the messages' order. */
internal fun mediaEntriesOf(messages: List<ChatMessage>): List<MediaGalleryEntry> = messages.flatMap { m ->
    m.attachmentUrls.mapNotNull { url ->
        when (attachmentKind(url, m.attachmentType)) {
            "image" -> MediaGalleryEntry(m, url, false)
            "video" -> MediaGalleryEntry(m, url, true)
            else -> null
        }
    }
}

/**
 * All local state is held with remember, so the query, chosen tab, filter chips and search flag
 * start over each time this screen enters composition. The found lists themselves live in the view
 * model's state and are only read here.
 */
@Composable
internal fun ServerUniversalSearchScreen(state: AppUiState, vm: AppViewModel) {
    // The context is taken once at the top and handed to the LINKS and FILES rows, which need it
    // to start activities or downloads.
    val context = LocalContext.current
    // Keyed on vm, so the same close lambda is reused across recompositions while the view model
    // stays the same. It is passed to the back button, the back handler and every message row that
    // jumps away.
    val close = remember(vm) { { vm.openServerSearchScreen(false) } }
    val query = remember { mutableStateOf("") }
    // While false, the tab chips and per-tab lists are shown. Once a search runs it becomes true,
    // and the page shows state.serverSearchQueryResults instead until the query or chip count
    // changes.
    val searched = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf(ServerSearchTab.RECENT) }
    // A snapshot list, so adding or removing a chip recomposes the page. The menu handler removes
    // any chip of the same type before adding one, so each type appears at most once. With
    // SERVER_FILTERS that means at most two chips, one "has" and one "pinned".
    val chips = remember { mutableStateListOf<SearchFilterChip>() }
    val showFiltersMenu = remember { mutableStateOf(false) }
    // Null means no video is playing. A media tile sets a URL here and the player composable reads
    // it.
    val fullscreenVideoUrl = remember { mutableStateOf<String?>(null) }
    BrivotorFullscreenVideoPlayer(fullscreenVideoUrl)
    // Changing the words or the filters goes back to the tabs until the next search.
    LaunchedEffect(query.value, chips.size) { searched.value = false }
    // Marks the page as searched before asking the view model. Each chip becomes "type=value" with
    // the value URL-encoded. For example, the image filter gives "has=image" and the pinned filter
    // gives "pinned=1", while a space in a value would be sent as "%20".
    val search = {
        searched.value = true
        vm.searchServerUniversal(query.value, chips.map { "${it.type}=${Uri.encode(it.value)}" })
    }
    // SearchPage turns the back gesture and the back arrow into close. Everything passed in the
    // trailing lambda is laid out under the title row.
    SearchPage("Sunucuda Ara", close) {
        // Both pressing the keyboard's search key and the "Bul" button run search. The trailing
        // slot holds the filter button and its menu.
        SearchField(query, "Sunucuda ara", search) {
            // The Box wraps the button and the DropdownMenu together, so the menu opens anchored
            // at the button.
            Box {
                // FilterIcon is given the chip list and whether the menu is open, so it can
                // reflect both.
                IconButton(onClick = { showFiltersMenu.value = true }) { FilterIcon(chips, showFiltersMenu.value) }
                DropdownMenu(expanded = showFiltersMenu.value, onDismissRequest = { showFiltersMenu.value = false }) {
                    // Picking an option replaces any chip of that type and closes the menu. For
                    // example, with chips [has=link], choosing the video option leaves
                    // [has=video]. Choosing the pinned option then gives [has=video, pinned=1].
                    SERVER_FILTERS.forEach { opt ->
                        DropdownMenuItem(text = { Text("${opt.title}: ${opt.lbl}") }, onClick = {
                            chips.removeAll { it.type == opt.type }
                            chips.add(SearchFilterChip(opt.type, opt.title, opt.valStr, opt.lbl))
                            showFiltersMenu.value = false
                        })
                    }
                }
            }
        }
        // The chip row takes no space at all when no filter is chosen.
        if (chips.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Iterates a copy of the chip list. A click removes that chip from the state list,
                // and the shrinking size then resets searched through the effect keyed on
                // chips.size.
                chips.toList().forEach { chip ->
                    BrivotorSegmentChip("${chip.label}: ${chip.display}", selected = true, onClick = { chips.remove(chip) }, icon = ClearChipIcon)
                }
            }
        }
        // Once searched, only the results header and list are drawn. The return leaves the
        // SearchPage content lambda, so the tabs below are skipped.
        if (searched.value) {
            val found = state.serverSearchQueryResults
            Text("SONUÇLAR (${found.size})", color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 16.dp))
            // The row content is given close, the view model, the state and the filter-menu flag.
            // A jump from a found message can then close the menu and the search.
            val rows = MessageRowItem(found, close, vm, state, showFiltersMenu)
            // Keys are the message ids. LazyColumn requires unique keys, so the same id appearing
            // twice in one list would fail at runtime.
            ResultList { items(found.size, key = MessageItemKey(found) { _, m -> m.id }, contentType = MessageItemContentType(found)) { rows(this, it) } }
            return@SearchPage
        }
        // The chips list every ServerSearchTab entry in declaration order. Tapping one only
        // changes tab.value, which recomposes the when below.
        TabChips(ServerSearchTab.entries, tab.value, { it.label }) { tab.value = it }
        // Every tab except MEDIA shows this note while loading. MEDIA shows its own skeleton grid
        // instead.
        if (state.isServerUniversalLoading && tab.value != ServerSearchTab.MEDIA) EmptyNote("Yükleniyor...")
        // The trimmed query is only used by the MEMBERS and CHANNELS tabs, which filter lists
        // already held in state. The other tabs ignore what is typed until a search is run.
        val q = query.value.trim()
        when (tab.value) {
            ServerSearchTab.RECENT -> {
                val recent = state.serverSearchRecent
                val rows = MessageRowItem(recent, close, vm, state, showFiltersMenu)
                ResultList { items(recent.size, key = MessageItemKey(recent) { _, m -> m.id }, contentType = MessageItemContentType(recent)) { rows(this, it) } }
            }
            ServerSearchTab.MEMBERS -> {
                // Empty query keeps every member. Otherwise the query is matched
                // case-insensitively inside displayName or username. For example, "ali" matches
                // displayName "Ali Can" or username "xalix". Nickname is not searched, although
                // MemberRow shows it.
                val members = state.members.filter { q.isEmpty() || it.displayName.contains(q, true) || it.username.contains(q, true) }
                val rows = ServerUniversalSearchMembersItemContent(members, vm, true)
                ResultList {
                    items(members.size, key = ServerUniversalSearchMembersItemKey({ m: MemberModel -> m.id }, members), contentType = ServerUniversalSearchMembersItemContentType(ServerUniversalSearchMembersDefaultContentType, members)) { rows(this, it) }
                }
            }
            ServerSearchTab.CHANNELS -> {
                // A channel is listed only when its permission map has "view_channel" mapped to
                // true. A missing key counts as hidden, just like false. The name filter uses the
                // same case-insensitive rule as members.
                val channels = state.channels.filter { (q.isEmpty() || it.name.contains(q, true)) && vm.channelPermissions(it)["view_channel"] == true }
                val rows = ChannelItemContent(channels, vm)
                ResultList {
                    items(channels.size, key = ServerUniversalSearchItemKey({ c: com.brivotor.app.model.ChannelModel -> c.id }, channels), contentType = ServerUniversalSearchItemContentType(ServerUniversalSearchDefaultContentType, channels)) { rows(this, it) }
                }
            }
            ServerSearchTab.MEDIA -> {
                // Flattens found messages into one entry per image or video attachment. A message
                // with two images gives two tiles.
                val entries = mediaEntriesOf(state.serverSearchMedia)
                // The skeleton or empty note is drawn above the grid, and the grid is still
                // composed afterwards, empty when there are no entries.
                if (state.isServerUniversalLoading) BrivotorMediaGridSkeleton(LoadingPlaceholder)
                else if (entries.isEmpty()) EmptyNote("Medya bulunamadı.")
                LazyVerticalGrid(GridCells.Fixed(3), contentPadding = PaddingValues(14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The key joins message id and URL, so two attachments of one message stay
                    // distinct. A click looks up the first entry with the clicked URL, so a URL
                    // found in several messages opens the earliest entry.
                    items(entries.size, key = ItemKeyLookup({ e: MediaGalleryEntry -> "${e.msg.id}_${e.mediaUrl}" }, entries), contentType = ItemContentTypeLookup({ _: MediaGalleryEntry -> null }, entries)) { i ->
                        GalleryEntryGridItem(entries[i], vm) { url -> entries.first { it.mediaUrl == url }.let { MediaGalleryOpenAction(it, vm, fullscreenVideoUrl)() } }
                    }
                }
            }
            ServerSearchTab.PINS -> {
                // Each pin is paired with its relative time text and grouped two per row. Five
                // pins give rows of 2, 2 and 1. Each row is keyed by the id of its first message.
                val pairs = state.serverSearchPins.map { it to formatCompactRelativeTimeTurkish(it.createdAt) }.chunked(2)
                val rows = PinnedMessageRowItem(pairs, close, vm, state, showFiltersMenu)
                ResultList { items(pairs.size, key = IndexedItemKeyLookup({ _, row: List<Pair<ChatMessage, String>> -> row.first().first.id }, pairs), contentType = IndexedNoContentType(pairs)) { rows(this, it) } }
            }
            ServerSearchTab.LINKS -> {
                val links = state.serverSearchLinks
                // The link rows get URL_RE to find links in each message and the context to open
                // them.
                val rows = MessageItemContent(links, URL_RE, vm, state, context)
                ResultList { items(links.size, key = MessageItemKey(links) { _, m -> m.id }, contentType = MessageItemContentType(links)) { rows(this, it) } }
            }
            ServerSearchTab.FILES -> {
                val files = state.serverSearchFiles
                // The file rows get the context, presumably to start downloads such as
                // downloadFileToDevice.
                val rows = AttachmentItemContent(files, vm, state, context)
                ResultList { items(files.size, key = AttachmentItemKey(files) { _, m -> m.id }, contentType = AttachmentItemContentType(files)) { rows(this, it) } }
            }
        }
    }
}

/**
 * Unlike the server screen, this one has no filter chips. Its scope comes from
 * state.dmSearchScopeConvoId, set by the view model.
 */
@Composable
internal fun DmUniversalSearchScreen(state: AppUiState, vm: AppViewModel) {
    val context = LocalContext.current
    val query = remember { mutableStateOf("") }
    val searched = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf(DmSearchTab.MEDIA) }
    val fullscreenVideoUrl = remember { mutableStateOf<String?>(null) }
    BrivotorFullscreenVideoPlayer(fullscreenVideoUrl)
    // Runs on first composition and again whenever the scope conversation changes, reloading the
    // per-tab lists for that scope.
    LaunchedEffect(state.dmSearchScopeConvoId) { vm.loadDmUniversalSearch() }
    // Typing anything returns the page from the results list to the tabs until the next search.
    LaunchedEffect(query.value) { searched.value = false }
    // Looks in both accepted conversations and requests. When no scope is set or no conversation
    // matches, the value is null and the generic title is used.
    val scopeConversation = (state.dmConversations + state.dmRequests).firstOrNull { it.conversationId == state.dmSearchScopeConvoId }
    // Closes the search screen first, then asks the view model to jump to the message by
    // conversation, message and author ids.
    val onJump = remember(vm) { { m: ChatMessage -> vm.openDmSearchScreen(false); vm.jumpToDmMessage(m.conversationId, m.id, m.userId) } }
    val search = {
        searched.value = true
        vm.searchDmUniversal(query.value)
    }
    // With a scope the title is the conversation's title plus a suffix; otherwise a fixed title is
    // shown.
    SearchPage(scopeConversation?.let { "${it.title} içinde ara" } ?: "Mesajlarda Ara", { vm.openDmSearchScreen(false) }) {
        SearchField(query, "Mesajlarda ara", search) {
            // The clear button is only shown while there is text. DmSearchClearButton(query)
            // builds the action and the trailing parentheses compose it at once.
            if (query.value.isNotEmpty()) DmSearchClearButton(query)()
        }
        // Results come from state.searchResults, shared with whatever else fills that field in the
        // view model.
        if (searched.value) {
            val found = state.searchResults
            Text("SONUÇLAR (${found.size})", color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 16.dp))
            MessageResults(found, onJump)
            return@SearchPage
        }
        TabChips(DmSearchTab.entries, tab.value, { it.label }) { tab.value = it }
        // Same rule as the server screen: MEDIA shows a skeleton rather than this note.
        if (state.isDmUniversalLoading && tab.value != DmSearchTab.MEDIA) EmptyNote("Yükleniyor...")
        when (tab.value) {
            DmSearchTab.MEDIA -> {
                val entries = mediaEntriesOf(state.dmSearchMedia)
                if (state.isDmUniversalLoading) BrivotorMediaGridSkeleton(LoadingPlaceholder)
                else if (entries.isEmpty()) EmptyNote("Medya bulunamadı.")
                // The tile content gets the entries, the view model and the video state, so a
                // video tile can start the fullscreen player.
                val tile = DmUniversalSearchItemContent(entries, vm, fullscreenVideoUrl)
                LazyVerticalGrid(GridCells.Fixed(3), contentPadding = PaddingValues(14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The key includes conversation id, message id and URL. No content type is
                    // passed here.
                    items(entries.size, key = ItemKeyLookup({ e: MediaGalleryEntry -> "${e.msg.conversationId}_${e.msg.id}_${e.mediaUrl}" }, entries)) { i -> tile(this, i) }
                }
            }
            // RECENT, PINS and LINKS all reuse MessageResults with the same jump action.
            DmSearchTab.RECENT -> MessageResults(state.dmSearchRecent, onJump)
            DmSearchTab.PEOPLE -> {
                val q = query.value.trim()
                // Only accepted conversations are searched, not requests. An empty query keeps all
                // of them; otherwise title or recipient username must contain the query, ignoring
                // case.
                val convos = state.dmConversations.filter { q.isEmpty() || it.title.contains(q, true) || it.recipientUsername.contains(q, true) }
                val rows = DmSearchItemContent(convos, vm, true)
                ResultList {
                    // Conversations are keyed by conversationId, so each conversation may appear
                    // only once in the list.
                    items(convos.size, key = DmSearchItemsKeyed({ it.conversationId }, convos), contentType = DmSearchItemsContentType({ DmSearchItemsDefaultContentType.INSTANCE(it) }, convos)) { rows(this, it) }
                }
            }
            DmSearchTab.PINS -> MessageResults(state.dmSearchPins, onJump)
            DmSearchTab.LINKS -> MessageResults(state.dmSearchLinks, onJump)
            DmSearchTab.FILES -> {
                val files = state.dmSearchFiles
                // The note is drawn above the list, and the list is still composed when empty.
                if (files.isEmpty()) EmptyNote("Sonuç yok.")
                ResultList {
                    // Keyed by conversation id and message id joined with an underscore.
                    items(files.size, key = DmSearchItemsIndexedKey({ _, m: ChatMessage -> "${m.conversationId}_${m.id}" }, files), contentType = DmSearchItemsIndexedContentType(files)) { i ->
                        val m = files[i]
                        // Only the first attachment of each message is shown as a file row.
                        val url = m.attachmentUrls.firstOrNull().orEmpty()
                        Surface(
                            Modifier.fillMaxWidth().clickable(onClick = SearchMessageJumpAction(onJump, m)),
                            shape = RoundedCornerShape(12.dp),
                            color = BrivotorColors.bgSurface,
                        ) {
                            // The row shows the file name taken from the URL, or the fixed
                            // fallback when none can be extracted. DmFileRowContent(...) builds
                            // the row and the parentheses compose it.
                            DmFileRowContent(url, context, com.brivotor.app.model.extractAttachmentFileName(url) ?: "dosya", m)()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared by several DM tabs. It draws a note for an empty list, then the list itself, where each
 * row jumps with onJump.
 */
@Composable
private fun MessageResults(messages: List<ChatMessage>, onJump: (ChatMessage) -> Unit) {
    if (messages.isEmpty()) EmptyNote("Sonuç yok.")
    val rows = DmSearchMessageItemContent(messages, onJump)
    ResultList {
        // Keys join conversation id, channel id and message id. The row content is invoked with
        // the index only.
        items(messages.size, key = DmSearchItemsIndexedKey({ _, m: ChatMessage -> "${m.conversationId}_${m.channelId}_${m.id}" }, messages), contentType = DmSearchItemsIndexedContentType(messages)) { rows(it) }
    }
}

@Composable
private fun SearchPage(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // The system back gesture calls the same onClose as the arrow button.
    BackHandler(onBack = onClose)
    Surface(Modifier.fillMaxSize(), color = BrivotorColors.bgApp) {
        // statusBarsPadding keeps the title row below the status bar. Each child, including
        // everything content adds, is spaced 6 dp apart.
        Column(Modifier.statusBarsPadding(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { BackArrowIcon() }
                Text(title, color = BrivotorColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Content runs inside this Column, so a caller's return@SearchPage only ends the
            // content lambda and the title row stays.
            content()
        }
    }
}

@Composable
private fun SearchField(query: MutableState<String>, label: String, onSearch: () -> Unit, trailing: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The field takes the row width left after the "Bul" button because of its weight(1f).
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            label = { Text(label) },
            leadingIcon = SearchLeadingIcon,
            trailingIcon = trailing,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            modifier = Modifier.weight(1f),
            colors = brivotorFieldColors(),
        )
        // Does the same as the keyboard's search action, for users who do not use the keyboard
        // key.
        IconButton(onClick = onSearch) { Text("Bul", color = BrivotorColors.textPrimary, fontWeight = FontWeight.Bold) }
    }
}

@Composable
private fun <T> TabChips(tabs: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // Scroll comes before padding in the modifier chain, so the 14 dp side padding scrolls with
    // the chips rather than staying fixed.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Selection is by equality with selected, so exactly the chip equal to the current tab is
        // highlighted.
        tabs.forEach { t -> BrivotorSegmentChip(label(t), selected = t == selected, onClick = { onSelect(t) }) }
    }
}

@Composable
private fun ResultList(content: LazyListScope.() -> Unit) {
    // Each call creates its own LazyColumn with 14 dp padding and 8 dp between items.
    LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

@Composable
private fun EmptyNote(text: String) {
    // Used both for empty results and the loading text.
    Text(text, color = BrivotorColors.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
}

/** A found server message: the filters menu and the search close, then the channel opens at it. */
internal fun jumpToMessageAction(onClose: () -> Unit, vm: AppViewModel, message: ChatMessage, showFiltersMenu: MutableState<Boolean>): () -> Unit = {
    showFiltersMenu.value = false
    onClose()
    vm.jumpToServerMessage(message.channelId, message.id)
}

/** The body of a found server message: its channel, then author, time and text. */
@Composable
internal fun messageCardContent(m: ChatMessage, chName: String) {
    // Only top padding is set here; side padding is on the channel line and whatever
    // ChatMessageBody adds.
    Column(Modifier.padding(top = 8.dp)) {
        Text("#$chName", color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 10.dp))
        ChatMessageBody(m)
    }
}

/** A pinned message's card: channel and age, author, a few lines of text. */
@Composable
internal fun pinnedMessageCardContent(relStr: String, chName: String, m: ChatMessage) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // Channel name and age share one line and are cut with an ellipsis when too long.
        Text("#$chName · $relStr", color = BrivotorColors.textMuted, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(m.displayName, color = BrivotorColors.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Message text is capped at four lines.
        Text(m.content, color = BrivotorColors.textSecondary, fontSize = 12.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
    }
}

/** A found link: the message, then its first link, which opens in the browser. */
@Composable
internal fun ChatMessageRowContent(item: ChatMessage, linkUrl: String?, context: Context, channelName: String) {
    Column {
        messageCardContent(item, channelName)
        // Without a found link, only the message card is shown.
        if (linkUrl != null) {
            Text(
                linkUrl,
                color = BrivotorColors.online,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().clickable {
                    try {
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is
                        // not an Activity. When no app can handle the URL, the exception is caught
                        // and the tap does nothing.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: ActivityNotFoundException) {
                    }
                }.padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
            )
        }
    }
}

/** A conversation among people and groups: picture, name, and who it is with. */
@Composable
internal fun DmSearchRowContent(conversation: DmConversation, animFrames: Boolean) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Groups pass null as the status so no presence is drawn. One-to-one conversations pass
        // the recipient's status.
        BrivotorAvatar(conversation.avatarUrl, conversation.title, 40.dp, conversation.memberFrameUrl, animFrames, if (conversation.isGroup) null else conversation.status)
        Column(Modifier.weight(1f)) {
            Text(conversation.title, color = BrivotorColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Groups show their participant count, while one-to-one conversations show the
            // recipient's @username.
            Text(
                if (conversation.isGroup) "${conversation.participantCount} üye" else "@${conversation.recipientUsername}",
                color = BrivotorColors.textSecondary,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}

/** A found direct message: author, conversation and time, then the label (its text or its file). */
@Composable
internal fun DmSearchMessageBody(msg: ChatMessage, label: String) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BrivotorAvatar(url = msg.avatarUrl, name = msg.displayName, size = 22.dp, frameUrl = msg.memberFrameUrl)
            // weight(1f, fill = false) lets a long name shrink and ellipsize so the channel name
            // and time after it keep their room.
            Text(msg.displayName, color = BrivotorColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            // The channel name is only shown when it is not blank.
            if (msg.channelName.isNotBlank()) Text(msg.channelName, color = BrivotorColors.textMuted, fontSize = 11.sp, maxLines = 1)
            Text(formatCompactRelativeTimeTurkish(msg.createdAt), color = BrivotorColors.textMuted, fontSize = 10.5.sp)
        }
        // The label is cut to three lines.
        Text(label, color = BrivotorColors.textSecondary, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

/** A member found in the server search: picture with presence, name and username. */
@Composable
internal fun MemberRow(m: MemberModel, animateFrames: Boolean) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        BrivotorAvatar(m.avatarUrl, m.displayName, 36.dp, m.memberFrameUrl, animateFrames, m.status)
        Column(Modifier.weight(1f)) {
            // A nickname is used when set and not blank; otherwise displayName is shown.
            Text(m.nickname?.takeIf { it.isNotBlank() } ?: m.displayName, color = BrivotorColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text("@${m.username}", color = BrivotorColors.textSecondary, fontSize = 12.sp, maxLines = 1)
        }
    }
}

@Composable
internal fun IconFile(size: Dp, color: Color) {
    // The box is always 40 dp whatever size is given, and the icon is centered in it. With size 24
    // dp there is 8 dp on each side.
    Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null, tint = color, modifier = Modifier.size(size))
    }
}

/** The download button of a DM file row. */
internal class DmFileDownloadAction(
    @Suppress("unused") private val rowScope: RowScope,
    private val context: Context,
    private val url: String,
) : () -> Unit {
    /**
     * Invoking the action starts the download of url. The row scope it holds is never read.
     */
    override fun invoke() = downloadFileToDevice(context, url)
}

/** Hands the file to the phone's download manager, which saves it under Downloads. */
internal fun downloadFileToDevice(context: Context, url: String) {
    // The same name is used as the notification title and as the file name under the public
    // Downloads folder.
    val name = com.brivotor.app.model.extractAttachmentFileName(url) ?: "dosya"
    // The notification stays visible during the download and after it completes. The id returned
    // by enqueue is not kept, so this code cannot follow or cancel the download.
    val request = DownloadManager.Request(Uri.parse(url))
        .setTitle(name)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, name)
    (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
}
