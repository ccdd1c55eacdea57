/*
 * The SERVERS tab: the server rail (servers, folders, the add and explore tiles), the selected
 * server's channel list by category, and the chat pane an opened channel shows over both. Long
 * presses in the channel list open the channel's sheet or the category's actions; the "+" of a
 * category creates a channel in it. The rail's folders and order are saved in the user settings.
 * Under the channel list sits the user's dock.
 */
package com.brivotor.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.ChannelCategory
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.ui.components.AddServerIcon
import com.brivotor.app.ui.components.ChannelEditAndPermissionsSheet
import com.brivotor.app.ui.components.ExploreServerIcon
import com.brivotor.app.ui.components.RailEntry
import com.brivotor.app.ui.components.RailItemContent
import com.brivotor.app.ui.components.RailState
import com.brivotor.app.ui.components.buildRailEntries
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorChannelsSkeleton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.LoadingPlaceholder
import com.brivotor.app.ui.theme.statusToTurkish
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel
import kotlinx.coroutines.flow.first

/**
 * Later children of the Box draw above earlier ones. The rail and channel column form the base,
 * then the chat pane, the explore page and the members pane stack over it in that order. The
 * add-server dialog sits outside the Box because it opens in its own window.
 */
@Composable
internal fun ServersAndChatScreen(state: AppUiState, vm: AppViewModel) {
    // The servers are reloaded each time this screen enters composition.
    LaunchedEffect(Unit) { vm.loadServers() }
    var showExplore by remember { mutableStateOf(false) }
    var showAddServer by remember { mutableStateOf(false) }
    // These flags live only while the screen stays composed; leaving the tab resets all three to
    // false.
    var showMembers by remember { mutableStateOf(false) }
    // Opening a server from the explore page (or joining one) selects it: the page gives way.
    LaunchedEffect(state.activeServerId) { showExplore = false }

    Box(Modifier.fillMaxSize().background(BrivotorColors.bgApp)) {
        Row(Modifier.fillMaxSize()) {
            ServerRail(state, vm, onAddOrJoin = { showAddServer = true }, onExplore = { showExplore = true })
            Column(Modifier.weight(1f)) {
                ChannelPane(state, vm, Modifier.weight(1f), onOpenMembers = { showMembers = true })
                UserDock(state, vm)
            }
        }
        // Read once into a local val so the null check below smart-casts it for ServerChatPane.
        val channel = state.activeChannel
        if (state.isServerChatPaneOpen && channel != null) ServerChatPane(state, channel, vm)
        if (showExplore) ServerExplorePage(state, vm, onClose = { showExplore = false })
        // The pane also needs a selected server (id above 0). showMembers is not cleared when the
        // id drops to 0, so the pane comes back once a server is selected again.
        if (showMembers && state.activeServerId > 0) ServerMembersPane(state, vm, onClose = { showMembers = false })
    }
    if (showAddServer) AddServerDialog(vm, onDismiss = { showAddServer = false })
}

@Composable
private fun ServerRail(state: AppUiState, vm: AppViewModel, onAddOrJoin: () -> Unit, onExplore: () -> Unit) {
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    // Entries are rebuilt only when the servers, folders or saved order change.
    val entries = remember(state.servers, state.serverFolders, state.serverOrder) {
        buildRailEntries(state.servers, state.serverFolders, state.serverOrder)
    }
    // The drag state every row shares; while a drag runs the rail shows liveEntries, which the
    // drag reorders, and between drags liveEntries follows the entries.
    val draggingKey = remember { mutableStateOf<String?>(null) }
    val hoverGroupTargetKey = remember { mutableStateOf<String?>(null) }
    val totalDragTravel = remember { mutableFloatStateOf(0f) }
    val dragOffsetY = remember { mutableFloatStateOf(0f) }
    val didReorderDuringDrag = remember { mutableStateOf(false) }
    // Seeded once with the entries of the first composition. Afterwards only the effect below and
    // the drag's move callback change it.
    val liveEntries = remember { mutableStateListOf<RailEntry>().apply { addAll(entries) } }
    // Waits until no drag is running before copying the new entries in. A list update mid-drag is
    // therefore held back instead of reshuffling the rows under the finger. If entries change
    // again while it waits, this effect is cancelled and restarted with the newer list.
    LaunchedEffect(entries) {
        snapshotFlow { draggingKey.value }.first { it == null }
        liveEntries.clear()
        liveEntries.addAll(entries)
    }
    // Between drags the rail shows the freshly built entries; during a drag it shows the list the
    // drag is moving.
    val shown: List<RailEntry> = if (draggingKey.value == null) entries else liveEntries

    // Callbacks read the rail from the view model when they run, since a gesture may outlive the
    // composition that built it.
    val rail = remember(vm) {
        { RailState(vm.state.value.serverFolders, liveEntries.map { it.key }) }
    }
    // Every folder or order change ends here, sending the folders and order to saveServerRail.
    val save = remember(vm) { { r: RailState -> vm.saveServerRail(r.folders, r.order) } }
    val iconShape = RoundedCornerShape(16.dp)
    // Converts a dp amount to pixels at the current density; at density 2.75, px(10f) gives 27.5.
    val px = { dp: Float -> with(density) { dp.dp.toPx() } }
    val item = RailItemContent(
        items = shown,
        dragThresholdPx = px(10f),
        haptics = haptics,
        entries = entries,
        onLongPressServer = {},
        onLongPressFolder = {},
        onGroupServers = remember(vm) { { dragged, target -> save(rail().group(dragged, target, System.currentTimeMillis().toString(36))) } },
        onAddServerToFolder = remember(vm) { { server, folder -> save(rail().addToFolder(server, folder)) } },
        onCommitRailOrder = remember(vm) { { list -> save(RailState(vm.state.value.serverFolders, list.map { it.key })) } },
        slotPitchPx = px(60f),
        onMoveRailEntry = remember(liveEntries) { { from, to -> liveEntries.add(to, liveEntries.removeAt(from)) } },
        isDmHomeSelected = false,
        activeServerId = state.activeServerId,
        onSelectServer = remember(vm) { { server -> vm.selectServer(server.id) } },
        onToggleFolderExpand = remember(vm) { { folder -> save(rail().toggle(folder)) } },
        draggingKeyState = draggingKey,
        hoverGroupTargetKeyState = hoverGroupTargetKey,
        totalDragTravelState = totalDragTravel,
        dragOffsetYState = dragOffsetY,
        liveEntries = liveEntries,
        didReorderDuringDragState = didReorderDuringDrag,
        iconShape = iconShape,
        folderExtractXPx = px(40f),
        folderExtractYPx = px(30f),
        onRemoveServerFromFolder = remember(vm) { { server -> save(rail().removeFromFolder(server)) } },
        folderChildPitchPx = px(60f),
        onReorderFolderServers = remember(vm) { { folder, servers -> save(rail().reorderFolder(folder, servers)) } },
    )
    LazyColumn(
        Modifier.width(72.dp).fillMaxHeight().background(BrivotorColors.bgApp),
        contentPadding = PaddingValues(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // "inbox", "add" and "explore" share one key space with the rail entries' keys, and
        // LazyColumn requires every key to be unique.
        item(key = "inbox") { IconButton(onClick = { vm.openNotificationsScreen(true) }) { Icon(Icons.Filled.Notifications, "Bildirimler", tint = BrivotorColors.textSecondary) } }
        // Each row is drawn by the RailItemContent built above, called with this item scope and
        // the row's index into shown.
        items(shown.size, key = ItemKeyAt({ (it as RailEntry).key }, shown), contentType = ItemContentTypeAt(NullItemContentType, shown)) { index ->
            item.invoke(this, index)
        }
        // AddServerIcon and ExploreServerIcon return composable lambdas, which are called here
        // with the item's scope.
        item(key = "add") { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { AddServerIcon(iconShape, onAddOrJoin)(this@item) } }
        item(key = "explore") { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { ExploreServerIcon(iconShape, onExplore)(this@item) } }
    }
}

@Composable
private fun ChannelPane(state: AppUiState, vm: AppViewModel, modifier: Modifier, onOpenMembers: () -> Unit) {
    // With no matching server the column still fills the height with its background, but shows
    // nothing else.
    val server = state.servers.firstOrNull { it.id == state.activeServerId }
    Column(modifier.fillMaxHeight().background(BrivotorColors.bgSurface)) {
        if (server == null) return@Column
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                server.name,
                color = BrivotorColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(horizontal = 16.dp, vertical = 14.dp),
            )
            IconButton(onClick = { vm.openServerSearchScreen(true) }) { Icon(Icons.Filled.Search, "Sunucuda Ara", tint = BrivotorColors.textSecondary) }
            ServerPaneHeaderActions(state, vm, onOpenMembers)
        }
        HorizontalDivider(color = BrivotorColors.border)

        val me = state.currentUser
        // Any one of these grants management: owning the server by user id, a global "admin" role,
        // a server role of "owner" or "admin", or a true manage_channels or manage_server
        // permission. A permission key that is missing counts as false.
        val canManageChannels = (me != null && me.id == server.ownerId) || me?.role == "admin" || server.userRole == "owner" ||
            server.userRole == "admin" || state.myServerPermissions["manage_channels"] == true || state.myServerPermissions["manage_server"] == true
        // The collapse maps and the three dialog states below are keyed on the server id, so
        // switching servers expands everything and closes any open sheet or dialog.
        val collapsedCats = remember(server.id) { mutableStateMapOf<Int, Boolean>() }
        val collapsedForums = remember(server.id) { mutableStateMapOf<Int, Boolean>() }
        var sheetChannel by remember(server.id) { mutableStateOf<ChannelModel?>(null) }
        var actionsCategory by remember(server.id) { mutableStateOf<ChannelCategory?>(null) }
        var newChannelCategoryId by remember(server.id) { mutableStateOf<Int?>(null) }

        // Ties on position fall back to id. For example, two categories at position 1 with ids 7
        // and 3 come out as 3, then 7.
        val categories = state.categories.sortedWith(compareBy({ it.position }, { it.id }))
        // Only channels whose view_channel permission is true are kept. A channel's category id
        // counts only if that category is in the list. A channel with a null or unknown category
        // (say categoryId 9 when no category 9 exists) joins the null group, listed above all
        // categories.
        val byCategory = state.channels
            .filter { vm.channelPermissions(it)["view_channel"] == true }
            .sortedWith(compareBy({ it.position }, { it.id }))
            .groupBy { ch -> ch.categoryId?.takeIf { id -> categories.any { it.id == id } } }
        // Without management rights a long press on a channel does nothing. The lambda is rebuilt
        // only when that right changes.
        val onLongPressChannel = remember(canManageChannels) { { ch: ChannelModel -> if (canManageChannels) sheetChannel = ch } }

        // Each channel sits in exactly one group, so the "ch:" plus id keys stay unique across all
        // the groups added to the one LazyColumn.
        fun LazyListScope.channelItems(channels: List<ChannelModel>) {
            val rows = ChannelRowItemContent(
                channels, collapsedForums, state, state.activeVoiceChannel, state.isVoiceMuted, state.isVoiceDeafened, true, vm,
                onOpenVoiceStage = { vm.openVoiceStage(true) }, onToggleMute = vm::toggleVoiceMute, onToggleDeafen = vm::toggleVoiceDeafen, onLeaveVoice = vm::leaveVoiceChannel,
                onOpenChannel = vm::openChannel,
                onLongPressChannel = onLongPressChannel,
            )
            items(
                channels.size,
                key = ChannelItemKey(channels) { _, ch -> "ch:${ch.id}" },
                contentType = ChannelItemContentType(NullChannelContentType, channels),
            ) { index -> rows(this, index) }
        }

        // The skeleton shows only while channels load and none are held yet.
        if (state.isLoadingChannels && state.channels.isEmpty()) BrivotorChannelsSkeleton(LoadingPlaceholder)
        else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
            // List order is the events entry first, then uncategorized channels, then each
            // category's header followed by its channels.
            item(key = "events") { ServerEventsEntry(state, vm) }
            channelItems(byCategory[null].orEmpty())
            categories.forEach { cat ->
                val collapsed = collapsedCats[cat.id] == true
                item(key = "cat:${cat.id}") {
                    CategoryHeaderRow(
                        onLongPressCategory = { if (canManageChannels) actionsCategory = it },
                        cat = cat,
                        isCollapsed = collapsed,
                        collapsedCats = collapsedCats,
                        canManageChannels = canManageChannels,
                        onAddChannelClick = { newChannelCategoryId = it },
                    )(this)
                }
                if (!collapsed) channelItems(byCategory[cat.id].orEmpty())
            }
        }

        // The sheet stays open until its onDismiss clears sheetChannel. Saving passes every field
        // straight through to updateChannelDetails for this channel's id.
        sheetChannel?.let { ch ->
            ChannelEditAndPermissionsSheet(
                channel = ch,
                categories = categories,
                roles = state.serverRoles,
                onDismiss = { sheetChannel = null },
                onSave = { name, topic, categoryId, slowmode, userLimit, isPrivate, isNsfw, allowedRoleIds, overrides, roleOverrides ->
                    vm.updateChannelDetails(ch.id, name, topic, categoryId, slowmode, userLimit, isPrivate, isNsfw, allowedRoleIds, overrides, roleOverrides)
                },
                onSetDefault = { vm.setDefaultChannel(ch.id) },
                onDelete = { vm.deleteChannel(ch.id) },
            )
        }
        // These dialogs open in their own windows, so their place at the end of the column does
        // not affect the layout.
        actionsCategory?.let { cat -> CategoryActionsDialog(cat, vm, onDismiss = { actionsCategory = null }) }
        newChannelCategoryId?.let { catId -> CreateChannelDialog(catId, vm, onDismiss = { newChannelCategoryId = null }) }
    }
}

/** How tall the user's dock is; the voice overlay stands above it. */
internal val UserDockHeight = 60.dp

/** The user's dock under the channel list: who they are and their status (a tap opens the quick sheet), the voice mute and deafen. */
@Composable
private fun UserDock(state: AppUiState, vm: AppViewModel) {
    // Without a current user neither the divider nor the dock is drawn.
    val me = state.currentUser ?: return
    var sheetOpen by remember { mutableStateOf(false) }
    HorizontalDivider(color = BrivotorColors.border)
    Row(Modifier.fillMaxWidth().height(UserDockHeight).background(BrivotorColors.bgApp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).clickable { sheetOpen = true }.padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            BrivotorAvatar(me.avatarUrl, me.displayName, 34.dp, frameUrl = me.memberFrameUrl, status = me.status)
            Column {
                Text(me.displayName, color = BrivotorColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A custom status wins; when it is blank, the line shows the text statusToTurkish
                // gives for the presence status.
                Text(me.customStatus.ifBlank { statusToTurkish(me.status) }, color = BrivotorColors.textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        IconButton(onClick = vm::toggleVoiceMute) { MicToggleIcon(state) }
        IconButton(onClick = vm::toggleVoiceDeafen) { DeafenToggleIcon(state) }
    }
    // The sheet is handed the current custom status, and its last argument clears sheetOpen to
    // close it.
    if (sheetOpen) UserQuickDockSheet(me, vm, me.customStatus) { sheetOpen = false }
}

/**
 * The open channel: a header with its name, its actions and the way back to the list (from a
 * thread, to the channel it belongs to). Its messages and composer are the shared chat view's.
 */
@Composable
private fun ServerChatPane(state: AppUiState, channel: ChannelModel, vm: AppViewModel) {
    // A thread's parent is looked up among the loaded channels. When it is not found there, back
    // closes the pane instead of returning to a parent.
    val parent = channel.parentChannelId?.let { id -> state.channels.firstOrNull { it.id == id } }
    val back = { if (parent != null) vm.openChannel(parent) else vm.closeServerChatPane() }
    // The system back gesture takes the same path as the header's arrow.
    BackHandler(onBack = back)
    Surface(Modifier.fillMaxSize(), color = BrivotorColors.bgApp) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().background(BrivotorColors.bgSurface).padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = back) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri", tint = BrivotorColors.textPrimary)
                }
                Spacer(Modifier.width(4.dp))
                // ChannelRowContent is composed under these locals, so a Text or Icon in it that
                // uses the defaults picks up textPrimary and 17sp ExtraBold.
                CompositionLocalProvider(
                    LocalContentColor provides BrivotorColors.textPrimary,
                    LocalTextStyle provides LocalTextStyle.current.copy(fontSize = 17.sp, fontWeight = FontWeight.ExtraBold),
                ) {
                    Box(Modifier.weight(1f)) { ChannelRowContent(channel) }
                }
                ChannelHeaderActions(state, channel, vm)
            }
            HorizontalDivider(color = BrivotorColors.border)
            // The weight gives the message list and composer all the height left under the header.
            ChannelChatBody(state, channel, vm, Modifier.weight(1f).fillMaxWidth())
        }
    }
}
