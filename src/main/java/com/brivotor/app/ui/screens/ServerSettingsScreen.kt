/*
 * Shows the management screen for the server whose id matches the active server id in the UI
 * state, built from a header, a horizontally scrolling strip of tab chips and a content area. The
 * tab index is local UI state: tapping a chip writes the index and the content area recomposes to
 * draw the matching tab. The view model is used both to close the screen and, passed down, by most
 * tab bodies. The back arrow and the system back gesture both close the screen through the same
 * call. Below the host come the tab bodies it draws (roles and members, join requests, invites,
 * bans, bots, the audit log, channels) with their rows, and the overview's sections that
 * ServerSettingsTabs.kt's overview tab lays out.
 */
package com.brivotor.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.VoiceOverOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.model.AutoModSettings
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.MemberModel
import com.brivotor.app.model.RoleModel
import com.brivotor.app.model.ServerBanItem
import com.brivotor.app.model.ServerBotItem
import com.brivotor.app.model.ServerInviteItem
import com.brivotor.app.model.ServerJoinRequestItem
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorSegmentChip
import com.brivotor.app.ui.theme.ServerSettingsPrimaumCard
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.ui.theme.copyText
import com.brivotor.app.ui.theme.parseHexColor
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

// Full-screen server settings: a header, a row of tab chips and the content of the selected tab.
// Closes the settings when the active server can no longer be found.
@Composable
fun ServerSettingsFullScreen(
    state: AppUiState,
    model: AppViewModel
) {
    // Looks up the active server in the list. When none matches, the close call runs during
    // composition and the early return draws nothing, so every later line may assume a non-null
    // server.
    val server = state.servers.firstOrNull { it.id == state.activeServerId } ?: run {
        model.openServerSettings(false)
        return
    }
    // Routes the system back gesture to the same close call as the header arrow. Without it, back
    // would leave the screen through whatever handler sits outside.
    BackHandler {
        model.openServerSettings(false)
    }

    // Holds the selected tab index across recompositions, starting at 0, the first tab. Because it
    // is only remembered, it resets whenever this composable leaves composition.
    val selectedTab = remember { mutableIntStateOf(0) }
    // The position of each label is the index the content switch below matches on. With eleven
    // labels, indices 0 to 10 all have a branch. Reordering or inserting a label without changing
    // the switch shows the wrong body under a chip.
    val adminTabs = listOf("Genel", "Primaum", "Kanallar", "Roller", "Üyeler", "Davetler", "Yasaklılar", "Botlar", "Emojiler", "AutoMod", "Denetim Kaydı")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrivotorColors.bgApp)
            .systemBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header Area
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { model.openServerSettings(false) }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Geri") }
            BrivotorAvatar(server.iconUrl, server.name, 34.dp, cornerRadius = 14.dp)
            Column(modifier = Modifier.weight(1f)) {
                Text(server.name, fontSize = 15.5.sp, fontWeight = FontWeight.ExtraBold, color = BrivotorColors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("Sunucu Ayarları Stüdyosu", fontSize = 11.5.sp, color = BrivotorColors.textSecondary)
            }
        }

        // The tab list, as a scrollable Row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Each chip is selected only when its index equals the stored one, and tapping it
            // stores that index.
            adminTabs.forEachIndexed { index, tabName ->
                BrivotorSegmentChip(
                    label = tabName,
                    selected = selectedTab.intValue == index,
                    onClick = { selectedTab.intValue = index }
                )
            }
        }

        HorizontalDivider(color = BrivotorColors.border)

        // Content renderer for each tab
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Indices with no branch would leave the box empty. The chips only ever store 0 to 10.
            when (selectedTab.intValue) {
                0 -> ServerOverviewTab(server, state, model)
                1 -> {
                    // This tab wraps its card in its own vertically scrolling, padded column.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The active subscription is passed only when its server id equals this
                        // server's id. Otherwise the card gets null, for example when the user's
                        // subscription belongs to another server.
                        ServerSettingsPrimaumCard(
                            server = server,
                            activeSub = state.activePrimaumInfo?.takeIf { it.serverId == server.id }
                        )
                    }
                }
                // These tab bodies receive the whole state and the model rather than the resolved
                // server.
                2 -> ServerChannelsManageTab(state, model)
                3 -> ServerRolesManageTab(state, model)
                4 -> ServerMembersManageTab(state, model)
                5 -> ServerInvitesManageTab(state, model)
                6 -> ServerBansManageTab(state, model)
                7 -> ServerBotsManageTab(state, model)
                8 -> ServerEmojisManageTab(state, model)
                9 -> ServerAutoModManageTab(state, model)
                // The audit log gets only the state and no model.
                10 -> ServerAuditLogTab(state)
            }
        }
    }
}

/*
 * Two private Compose tabs for managing a server: a role list with a create/edit dialog, and a
 * list of join requests that opens a moderation sheet. The roles tab keeps two local states,
 * selectedRole and roleDialogOpen. The dialog is shown while either is set, and every way out of
 * it clears both. Permission switches start from the role's stored map or from a default set. They
 * are then copied to a plain map and handed to the view model's create or update call. The members
 * tab reloads join requests when the active server changes and keeps the selected member until the
 * sheet's callback clears it.
 */

/**
 * Role management tab: lists state.serverRoles under a create button, and opens one dialog for
 * both creating a role (roleDialogOpen) and editing one (selectedRole).
 */
@Composable
private fun ServerRolesManageTab(state: AppUiState, model: AppViewModel) {
    // A non-null value means the dialog edits this role; it also decides the dialog title and
    // whether saving creates or updates.
    val selectedRole = remember { mutableStateOf<RoleModel?>(null) }
    // Set only by the create button; together with a null selectedRole it puts the dialog in
    // create mode.
    val roleDialogOpen = remember { mutableStateOf(false) }

    // ALL Brivotor PERMISSIONS (full list)
    val allPermissionGroups = listOf(
        "SUNUCU YÖNETİMİ" to listOf(
            "administrator" to "Yönetici (Tüm İzinler)",
            "manage_server" to "Sunucuyu Yönet",
            "manage_channels" to "Kanalları & Kategorileri Yönet",
            "manage_roles" to "Rolleri Yönet",
            "manage_webhooks" to "Webhookları Yönet",
            "manage_emojis" to "Özel Emojileri Yönet",
            "manage_events" to "Etkinlikleri Yönet"
        ),
        "MODERASYON" to listOf(
            "kick_members" to "Üyeleri Sunucudan At",
            "ban_members" to "Üyeleri Yasakla (Ban)",
            "manage_messages" to "Mesajları Sil & Sabitle",
            "mute_members" to "Ses Kanalında Üyeleri Sustur",
            "move_members" to "Ses Kanalında Üyeleri Taşı"
        ),
        "METİN & SOHBET İZİNLERİ" to listOf(
            "send_messages" to "Mesaj Gönder",
            "attach_files" to "Dosya & Görsel Gönder",
            "send_links" to "Bağlantı Paylaş",
            "send_voice_messages" to "Sesli Mesaj Gönder",
            "create_polls" to "Anket Oluştur",
            "mention_everyone" to "@everyone ve @here Etiketle",
            "use_bot_commands" to "Bot Slash Komutlarını Kullan"
        ),
        "SES & EKRAN PAYLAŞIMI" to listOf(
            "connect_voice" to "Ses Kanalına Bağlan",
            "speak_voice" to "Ses Kanalında Konuş",
            "stream_video" to "Ekran Paylaşımı & Video Aç"
        )
    )

    // Flattens the groups into one key list in display order (7 + 5 + 7 + 3 = 22 keys); remember
    // has no key, so it is built once while this tab stays composed.
    val allPermKeys = remember {
        allPermissionGroups.flatMap { pair -> pair.second.map { permPair -> permPair.first } }
    }
    
    // Keys switched on for a new role, or for any key missing from an edited role's map; no
    // management or moderation key is included.
    val defaultPerms = remember {
        setOf(
            "send_messages", "attach_files", "send_links", "send_voice_messages", "use_bot_commands",
            "connect_voice", "speak_voice", "stream_video"
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Button(
                onClick = { roleDialogOpen.value = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Yeni Rol Oluştur")
            }
        }
        // The "srole_" prefix keeps these keys distinct from other item keys in the list; tapping
        // a row selects the role, which opens the dialog in edit mode.
        val roleCard = RoleCardItemContent(state.serverRoles, selectedRole, model)
        items(state.serverRoles.size, key = { "srole_" + state.serverRoles[it].id }) { roleCard(this, it) }
    }

    // The dialog is composed while either state is set; the role read on the next line decides the
    // mode, so a selected role always means edit.
    if (isRoleDialogOpen(roleDialogOpen) || selectedRoleOf(selectedRole) != null) {
        val role = selectedRoleOf(selectedRole)
        // Keyed on role?.id, so choosing another role resets the name; every new role shares the
        // null key and starts from an empty name.
        val roleName = remember(role?.id) { mutableStateOf(role?.name ?: "") }
        // A role without a color starts on "#ffffff", the first preset.
        val roleColor = remember(role?.id) { mutableStateOf(role?.color ?: "#ffffff") }
        // A stored value wins over the default: for a role whose map has no "kick_members" the
        // switch starts off, and with no "send_messages" it starts on. Stored keys outside
        // allPermKeys are not copied, so they are missing from the saved map.
        val permissionStates = remember(role?.id) {
            val initialMap = mutableStateMapOf<String, Boolean>()
            allPermKeys.forEach { key ->
                initialMap[key] = role?.permissions?.get(key) ?: defaultPerms.contains(key)
            }
            initialMap
        }

        val colorPresets = listOf(
            "#ffffff", "#ef4444", "#f97316", "#eab308", 
            "#22c55e", "#06b6d4", "#3b82f6", "#a855f7", "#ec4899"
        )

        AlertDialog(
            onDismissRequest = {
                roleDialogOpen.value = false
                selectedRole.value = null
            },
            modifier = Modifier.border(1.dp, BrivotorColors.border, RoundedCornerShape(16.dp)),
            containerColor = BrivotorColors.bgApp,
            title = { Text(if (role == null) "Yeni Rol" else "Rolü Düzenle") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedTextField(
                        value = stringStateOf(roleName),
                        onValueChange = { roleName.value = it },
                        label = { Text("Rol Adı") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Each preset string is parsed into a swatch; the ring only shows on an exact
                    // string match, so "#FFFFFF" would not mark the white swatch.
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        colorPresets.forEach { preset ->
                            Box(
                                modifier = Modifier
                                    .size(22.dp)
                                    .clip(CircleShape)
                                    .background(Color(android.graphics.Color.parseColor(preset)))
                                    .border(
                                        if (stringStateOf(roleColor) == preset) 2.dp else 0.dp,
                                        BrivotorColors.border,
                                        CircleShape
                                    )
                                    .clickable { roleColor.value = preset }
                            )
                        }
                    }
                    // Renders every group title followed by one switch row per permission, in the
                    // same order as allPermKeys.
                    allPermissionGroups.forEach { (groupTitle, permissions) ->
                        Text(text = groupTitle, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        permissions.forEach { (key, label) ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(text = label, modifier = Modifier.weight(1f))
                                // A key absent from the map reads as off because only an exact
                                // true counts as checked.
                                Switch(
                                    checked = permissionStates[key] == true,
                                    onCheckedChange = { permissionStates[key] = it }
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    val permissions = permissionStates.toMap()
                    if (role == null) {
                        // The permissions argument is a toMap() snapshot, so the view model
                        // receives a plain map rather than the live state map; with no role
                        // selected this creates, otherwise it updates by id.
                        model.createServerRole(stringStateOf(roleName), stringStateOf(roleColor), permissions)
                    } else {
                        model.updateServerRole(role.id, stringStateOf(roleName), stringStateOf(roleColor), permissions)
                    }
                    roleDialogOpen.value = false
                    selectedRole.value = null
                }) {
                    Text("Kaydet")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    roleDialogOpen.value = false
                    selectedRole.value = null
                }) {
                    Text("İptal")
                }
            }
        )
    }
}


/** The body of a role's card (the card itself selects the role for editing): its colour, its name and the delete button. */
@Composable
internal fun RoleCardContent(role: RoleModel, model: AppViewModel, @Suppress("UNUSED_PARAMETER") editingRole: MutableState<RoleModel?>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(parseHexColor(role.color, BrivotorColors.textPrimary)))
        Text(text = role.name.orEmpty(), modifier = Modifier.weight(1f).padding(start = 8.dp))
        // Calls the view model with only the role id and leaves selectedRole unchanged.
        TextButton(onClick = { model.deleteServerRole(role.id) }) {
            Text("Sil")
        }
    }
}

/**
 * Reads the state value inside composition, so the caller recomposes when the selection changes.
 */
private fun selectedRoleOf(state: MutableState<RoleModel?>): RoleModel? {
    return state.value
}


/**
 * Same as selectedRoleOf, for the create-dialog flag.
 */
private fun isRoleDialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}


/**
 * Returns the current text of a string state; used for the name field, the color ring test and the
 * values passed on save.
 */
private fun stringStateOf(state: MutableState<String>): String {
    return state.value
}

/**
 * Members tab: loads join requests for the active server and lists them, opening a moderation
 * sheet for the tapped member.
 */
@Composable
private fun ServerMembersManageTab(state: AppUiState, model: AppViewModel) {
    val selectedMember = remember { mutableStateOf<MemberModel?>(null) }
    
    val activeServerId = state.activeServerId
    // Keyed on activeServerId, so requests reload whenever the server changes; a null id skips the
    // load.
    LaunchedEffect(activeServerId) {
        state.activeServerId?.let { model.loadServerJoinRequests(it) }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Passes this LazyListScope along with selectedMember so populateMembersList can add rows to
        // this list.
        populateMembersList(state.serverJoinRequests, state, model, selectedMember)
    }

    // The sheet stays composed while a member is selected; its callback clears the selection to
    // close it.
    selectedMemberOf(selectedMember)?.let {
        MemberModerationSheet(it, state, model, { selectedMember.value = null })
    }
}


/**
 * Reads the selection inside composition so the sheet appears and disappears with the state.
 */
private fun selectedMemberOf(state: MutableState<MemberModel?>): MemberModel? {
    return state.value
}

/*
 * Builds the server-settings management screens in Jetpack Compose: a join-request section with
 * approve and reject buttons, plus the invites, bans and bots tabs, and a LazyListScope helper
 * that fills the members list. Every composable reads its lists from the shared AppUiState and
 * sends each tap to the shared AppViewModel as a call such as approveJoinRequest(id). Each list
 * row gets a key with a section prefix ("jreq_", "smem_", "inv_", "ban_", "sbot_", "abot_"), so
 * rows from different sections in one LazyColumn do not share keys. populateMembersList emits the
 * join-request header, its rows and the divider, and then the members, in that order.
 */

// ═════════════════════════════════════════════════════════════════════════
// JOIN REQUESTS UI
// ═════════════════════════════════════════════════════════════════════════

@Composable
private fun JoinRequestsHeader(
    requests: List<ServerJoinRequestItem>,
    model: AppViewModel
) {
    // SpaceBetween places the title column at the start and the approve-all button at the far end
    // of the row.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            // The count is the size of the whole list, including already approved or rejected
            // items. For example, one approved and two pending requests show "(3)".
            Text(
                "Bekleyen Başvurular (${requests.size})",
                color = BrivotorColors.textSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "Bu sunucuya katılmak isteyenler — onayladıktan sonra üye olurlar.",
                color = BrivotorColors.textMuted,
                fontSize = 11.sp
            )
        }
        // The approve-all button appears only when at least one item has a status exactly equal to
        // "pending". A list that holds only decided requests shows the header without the button.
        val hasPending = requests.any { it.status == "pending" }
        if (hasPending) {
            // clip comes before background and border so both follow the rounded shape. clickable
            // comes before padding so the padded area is also tappable.
            Box(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(BrivotorColors.online.copy(alpha = 0.15f))
                    .border(1.dp, BrivotorColors.online.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                    .clickable { model.approveAllPendingJoinRequests() }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("Tümünü Onayla", color = BrivotorColors.online, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
internal fun JoinRequestRow(item: ServerJoinRequestItem, model: AppViewModel) {
    // Only the exact string "pending" turns on the action buttons. Every other status shows the
    // read-only label instead.
    val isPending = item.status == "pending"
    // Any status other than "approved" or "rejected" falls to the idle color. A value such as
    // "pending" only ever reaches this label when isPending is false, so the label appears only
    // for unknown statuses.
    val statusColor = when (item.status) {
        "approved" -> BrivotorColors.online
        "rejected" -> BrivotorColors.dnd
        else -> BrivotorColors.idle
    }
    // This mirrors the color mapping above, so unknown statuses are labelled "Bekliyor" without
    // the pending buttons.
    val statusLabel = when (item.status) {
        "approved" -> "Onaylandı"
        "rejected" -> "Reddedildi"
        else -> "Bekliyor"
    }

    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(BrivotorColors.bgSurface)
            .border(1.dp, BrivotorColors.border, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Avatar
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(17.dp))
                .background(Brush.linearGradient(listOf(BrivotorColors.textSecondary, BrivotorColors.accentWhite))),
            contentAlignment = Alignment.Center
        ) {
            // A non-null avatar URL is loaded by Coil's AsyncImage, cropped to the same circle as
            // the box. Otherwise the user's initial is drawn on the brand-to-accent gradient.
            if (item.avatarUrl.isNotBlank()) {
                AsyncImage(
                    model = item.avatarUrl,
                    contentDescription = "Avatar",
                    modifier = Modifier.fillMaxSize()
                        .clip(RoundedCornerShape(17.dp)),
                    contentScale = ContentScale.Crop
                )
            } else {
                Text(
                    item.displayName.take(1).uppercase(),
                    color = BrivotorColors.bgApp, fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
            }
        }
        // This fixed gap keeps the avatar apart from the weighted info column, which takes all
        // remaining width.
        Spacer(Modifier.width(8.dp))

        // User info
        Column(Modifier.weight(1f)) {
            // The nickname is preferred when present. A null nickname falls back to the username,
            // which also appears on the next line with an "@" prefix.
            Text(
                item.nickname ?: item.username,
                color = BrivotorColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
            )
            Text(
                "@${item.username}",
                color = BrivotorColors.textMuted, fontSize = 10.sp
            )
            // The message line is skipped when the message is null, empty or whitespace only.
            if (!item.message.isNullOrBlank()) {
                // The text keeps at most 60 characters and adds "..." only when it was cut. For
                // example, a 75-character message shows its first 60 characters followed by "...".
                // maxLines and Ellipsis may shorten it further if the row is narrower.
                Text(
                    "💬 ${item.message.take(60)}${if (item.message.length > 60) "..." else ""}",
                    color = BrivotorColors.textSecondary, fontSize = 10.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }

        Spacer(Modifier.width(6.dp))

        // Status / actions
        if (isPending) {
            // Both buttons send only item.id to the view model. The row itself does not change
            // until new state arrives.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Approve button
                Box(
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(BrivotorColors.online.copy(alpha = 0.15f))
                        .border(1.dp, BrivotorColors.online.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                        .clickable { model.approveJoinRequest(item.id) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Onayla", color = BrivotorColors.online, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
                // Reject button
                Box(
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(BrivotorColors.dnd.copy(alpha = 0.15f))
                        .border(1.dp, BrivotorColors.dnd.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                        .clickable { model.rejectJoinRequest(item.id) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Reddet", color = BrivotorColors.dnd, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        } else {
            // Status label
            Box(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(statusColor.copy(alpha = 0.12f))
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            ) {
                Text(statusLabel, color = statusColor, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun JoinRequestsDivider(state: AppUiState) {
    // While join requests are loading, this item renders nothing, so the divider appears only
    // after loading ends.
    if (state.joinRequestsLoading) return
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The two rules share weight 1f, so they split the width left by the label equally and
        // keep the label centered.
        Box(Modifier.weight(1f).height(1.dp).background(BrivotorColors.border))
        Text(
            "  Üye Listesi  ",
            color = BrivotorColors.textMuted, fontSize = 10.sp,
            modifier = Modifier.padding(horizontal = 6.dp)
        )
        Box(Modifier.weight(1f).height(1.dp).background(BrivotorColors.border))
    }
}

// ── Tab: Davetler ────────────────────────────────────────────────────
@Composable
private fun ServerInvitesManageTab(
    state: AppUiState,
    model: AppViewModel
) {
    // The context is read once during composition and passed to each invite row.
    val context = LocalContext.current
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            InvitesHeader(model)
        }
        // The key joins the invite id and its code. Lazy list keys must be unique, so two invites
        // with the same id and code would clash.
        items(
            state.serverInvites.size,
            key = { "inv_${state.serverInvites[it].id}_${state.serverInvites[it].code}" }
        ) { idx ->
            InviteRow(state.serverInvites[idx], context, model)
        }
    }
}

// ── Tab: Yasaklı ───────────────────────────────────────────────────
@Composable
private fun ServerBansManageTab(
    state: AppUiState,
    model: AppViewModel
) {
    // An empty ban list shows a centered message in place of an empty list.
    if (state.serverBans.isEmpty()) {
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "Bu sunucuda yasaklı kullanıcı bulunmuyor.",
                color = BrivotorColors.textSecondary
            )
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The key uses the banned user's id, so each row keeps its identity when the list
            // reorders.
            items(
                state.serverBans.size,
                key = { "ban_${state.serverBans[it].userId}" }
            ) { idx ->
                BanRow(state.serverBans[idx], model)
            }
        }
    }
}

// ── Tab: Botlar ────────────────────────────────────────────────────
@Composable
private fun ServerBotsManageTab(
    state: AppUiState,
    model: AppViewModel
) {
    // The list shows bots already in the server first, then a second section for the user's own
    // bots that are not in it yet.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            BotsHeader(state)
        }
        items(
            state.serverBots.size,
            key = { "sbot_${state.serverBots[it].userId}" }
        ) { idx ->
            ServerBotRow(state.serverBots[idx], model)
        }
        // My own bots not yet in the server
        val addableBots = state.availableMyBotsForServer.filter { !it.inServer }
        // addableBots keeps only entries whose inServer flag is false. Its header and rows are
        // emitted only when at least one remains.
        if (addableBots.isNotEmpty()) {
            item {
                AddableBotsHeader()
            }
            // The "abot_" prefix keeps these keys apart from the "sbot_" keys above, even if one
            // bot appears in both lists.
            items(
                addableBots.size,
                key = { "abot_${addableBots[it].botId}" }
            ) { idx ->
                AddableBotRow(addableBots[idx], model)
            }
        }
    }
}

// ── Rows of the invites, bans and bots tabs ────────────────────────

/** One entry of a settings list: an avatar, a title with two lines under it, and an action at the end. */
@Composable
private fun SettingsListRow(avatarUrl: String?, title: String, subtitle: String, detail: String, action: @Composable () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(BrivotorColors.bgSurface)
            .border(1.dp, BrivotorColors.border, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (avatarUrl != null) BrivotorAvatar(avatarUrl, title, 34.dp)
        Column(Modifier.weight(1f)) {
            Text(title, color = BrivotorColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = BrivotorColors.textMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (detail.isNotBlank()) Text(detail, color = BrivotorColors.textSecondary, fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        action()
    }
}

@Composable
private fun InvitesHeader(model: AppViewModel) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) {
            Text("Davet Bağlantıları", color = BrivotorColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            Text("Bağlantıyı paylaşın; açan kişi sunucuya katılabilir.", color = BrivotorColors.textMuted, fontSize = 11.sp)
        }
        BrivotorButton("Yeni Davet", { model.createServerInvite() }, icon = Icons.Default.Add, primary = true, height = 38.dp)
    }
}

@Composable
private fun InviteRow(item: ServerInviteItem, context: Context, model: AppViewModel) {
    val link = "brivotor://invite/${item.code}"
    val uses = if (item.maxUses > 0) "${item.uses}/${item.maxUses} kullanım" else "${item.uses} kullanım"
    SettingsListRow(null, item.code, link, if (item.expiresAt != null) "$uses • son: ${item.expiresAt}" else uses) {
        IconButton(onClick = { copyText(context, link); model.showToast("Davet bağlantısı kopyalandı.") }) {
            Icon(Icons.Default.ContentCopy, contentDescription = "Bağlantıyı Kopyala", tint = BrivotorColors.textSecondary)
        }
        IconButton(onClick = { model.deleteServerInvite(item.id) }) {
            Icon(Icons.Default.Delete, contentDescription = "Daveti Sil", tint = BrivotorColors.dnd)
        }
    }
}

@Composable
private fun BanRow(item: ServerBanItem, model: AppViewModel) {
    val reason = if (item.reason.isNotBlank()) "Sebep: ${item.reason}" else "Sebep belirtilmedi"
    SettingsListRow(item.avatarUrl, item.displayName, "@${item.username}", if (item.bannedByName.isNotBlank()) "$reason • ${item.bannedByName}" else reason) {
        BrivotorButton("Yasağı Kaldır", { model.unbanMember(item.userId) }, height = 34.dp)
    }
}

@Composable
private fun BotsHeader(state: AppUiState) {
    Text("SUNUCUDAKİ BOTLAR (${state.serverBots.size})", color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
}

@Composable
private fun ServerBotRow(bot: ServerBotItem, model: AppViewModel) {
    SettingsListRow(bot.avatarUrl, bot.name, "@${bot.username}", bot.description) {
        BrivotorButton("Çıkar", { model.removeBotFromServer(bot.botId) }, danger = true, height = 34.dp)
    }
}

@Composable
private fun AddableBotsHeader() {
    Text("EKLENEBİLİR BOTLARIM", color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun AddableBotRow(bot: ServerBotItem, model: AppViewModel) {
    SettingsListRow(bot.avatarUrl, bot.name, "@${bot.username}", bot.description) {
        BrivotorButton("Ekle", { model.addBotToServer(bot.botId) }, primary = true, height = 34.dp)
    }
}

// ── Helper lambda for members list (used inside LazyColumn scope) ────
private fun LazyListScope.populateMembersList(
    joinRequests: List<ServerJoinRequestItem>,
    state: AppUiState,
    model: AppViewModel,
    selectedMember: MutableState<MemberModel?>
) {
    // Pending join requests section (shown only when there are requests)
    if (joinRequests.isNotEmpty()) {
        // The header and divider use fixed keys. Their positions stay stable as request rows are
        // added or removed.
        item(key = "jreq_header") {
            JoinRequestsHeader(joinRequests, model)
        }
        // The key combines the request id with the requesting user's id.
        val requestRow = JoinRequestItemContent(joinRequests, model)
        items(
            joinRequests.size,
            key = { "jreq_${joinRequests[it].id}_${joinRequests[it].userId}" }
        ) { idx ->
            requestRow(this, idx)
        }
        // Divider row
        item(key = "jreq_div") {
            // The divider item is always emitted. JoinRequestsDivider itself decides whether to
            // draw anything, based on the loading flag.
            JoinRequestsDivider(state)
        }
    }

    // Members are listed whether or not there are join requests. Every row shares the same
    // selectedMember state: tapping a row (or its manage action) selects that member.
    item(key = "smem_header") { ServerMembersHeaderItem(state)(this) }
    val memberRow = MemberRowItemContent(state.members, model, selectedMember)
    items(
        state.members.size,
        key = MemberItemKey({ "smem_${(it as MemberModel).id}" }, state.members),
        contentType = MemberItemContentType({ "member" }, state.members)
    ) { idx ->
        memberRow(this, idx)
    }
}

/*
 * Shows the server audit log tab and holds small helpers that write new values into Compose state
 * holders for the server settings screen. The audit tab reads serverAuditLogs from AppUiState and
 * shows either a centered placeholder or a lazy list of entries. Each setter replaces the whole
 * value of a MutableState or MutableIntState, so any composable reading that state recomposes.
 * Saving auto-moderation reads the current AutoModSettings value and hands it to
 * AppViewModel.saveServerAutoMod.
 */

@Composable
private fun ServerAuditLogTab(state: AppUiState) {
    // An empty list shows a centered message across the full area instead of an empty LazyColumn.
    if (state.serverAuditLogs.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Henüz denetim kaydı bulunmuyor.", color = BrivotorColors.textSecondary)
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each key is "aud_" plus the entry id, so rows keep their identity when the list
            // changes; Compose requires keys to be unique, so two entries with the same id would
            // fail.
            items(state.serverAuditLogs, key = { "aud_" + it.id }) { entry ->
                Column {
                    Text(entry.actionType)
                    Text(entry.actorName, color = BrivotorColors.textSecondary)
                }
            }
        }
    }
}

private fun autoModSettingsOf(state: MutableState<AutoModSettings>): AutoModSettings = state.value

private fun setAutoModSettings(state: MutableState<AutoModSettings>, value: AutoModSettings) {
    state.value = value
}

internal fun saveAutoModSettings(model: AppViewModel, state: MutableState<AutoModSettings>) {
    // The value is read when the call runs, so whatever setAutoModSettings wrote last is what gets
    // saved.
    model.saveServerAutoMod(autoModSettingsOf(state))
}

private fun setServerSettingsTab(state: MutableIntState, value: Int) {
    // Writing through intValue stores a primitive Int in MutableIntState without boxing.
    state.intValue = value
}

private fun setOverviewText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOverviewDraft(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOverviewNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOverviewInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOverviewExtraInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOverviewFirstNumber(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setOverviewSecondNumber(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setOverviewFirstUri(state: MutableState<Uri>, value: Uri) {
    state.value = value
}

private fun setOverviewSecondUri(state: MutableState<Uri>, value: Uri) {
    state.value = value
}

private fun setChannelSelection(state: MutableState<Pair<ChannelModel, Int>>, value: Pair<ChannelModel, Int>) {
    // The channel and its Int are replaced together in one write, so readers never see one updated
    // without the other.
    state.value = value
}

private fun setSelectedRole(state: MutableState<RoleModel>, value: RoleModel) {
    state.value = value
}

private fun setRoleFirstText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRoleSecondText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedMember(state: MutableState<MemberModel>, value: MemberModel) {
    state.value = value
}

private fun setEmojiDraft(state: MutableState<String>, value: String) {
    state.value = value
}

// ── Overview sections: the switches and the AFK channel ──────────────

/** One switch row of the overview: an icon, a title with a line under it, and the switch. */
@Composable
private fun OverviewToggleRow(icon: ImageVector, tint: Color, title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(checked, onValueChange = onCheckedChange).padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The left side of each toggle row groups an icon with a title and subtitle.
        // SpaceBetween pushes the Switch to the far right.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(16.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Column {
                Text(text = title, color = BrivotorColors.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(text = subtitle, color = BrivotorColors.textMuted, fontSize = 9.sp)
            }
        }
        // The row toggles the caller's copy; nothing is sent until the overview is saved.
        androidx.compose.material3.Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = tint)
        )
    }
}

@Composable
internal fun DiscoverableSection(isDiscoverable: Boolean, onDiscoverableChanged: (Boolean) -> Unit) = OverviewToggleRow(
    Icons.Default.Public, BrivotorColors.online, "Açık Sunucu (Arama Listesinde Görünür)", "Diğer kullanıcılar Arama motorumuzdan bulabilir.",
    isDiscoverable, onDiscoverableChanged
)

@Composable
internal fun RequireApprovalSection(requireApproval: Boolean, onRequireApprovalChanged: (Boolean) -> Unit) = OverviewToggleRow(
    Icons.Default.HowToReg, BrivotorColors.idle, "Katılım Onayı Gerekli", "Yeni üyeler yöneticinin onayından sonra katılır.",
    requireApproval, onRequireApprovalChanged
)

@Composable
internal fun DisableLinkPreviewsSection(disableLinkPreviews: Boolean, onDisableLinkPreviewsChanged: (Boolean) -> Unit) = OverviewToggleRow(
    Icons.Default.LinkOff, BrivotorColors.dnd, "Bağlantı Önizlemelerini Kapat", "Sohbette paylaşılan bağlantıların önizlemesi gösterilmez.",
    disableLinkPreviews, onDisableLinkPreviewsChanged
)

/** The AFK channel (a voice channel, or 0 for none) and the idle time after which members move there. */
@Composable
internal fun AfkSection(
    afkChannelId: Int,
    onAfkChannelIdChanged: (Int) -> Unit,
    voiceChannels: List<ChannelModel>,
    afkTimeout: Int,
    onAfkTimeoutChanged: (Int) -> Unit
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = "Sunucu Sessiz (AFK) Kanalı Ayarları",
            color = BrivotorColors.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Üyeler boşta geçirdiği durumlarda otomatik olarak taşınacakları sessiz kanalı belirleyin:",
            color = BrivotorColors.textMuted,
            fontSize = 10.sp,
            fontStyle = FontStyle.Italic
        )
        val selectedAfkChannel = voiceChannels.find { it.id == afkChannelId }
        // The label is worked out in this order: an id of zero or less shows the disabled
        // text, then the matched channel name, and otherwise a placeholder built from the
        // id, for example id 42 with no match gives "#ses-odasi-42".
        AfkDropdownField(
            value = if (afkChannelId <= 0) "Kapalı (Sessiz Kanal İstemiyorum)" else selectedAfkChannel?.name ?: "#ses-odasi-$afkChannelId",
            label = "Sessiz Kanal Hedefi",
            icon = Icons.Default.VoiceOverOff,
            options = listOf("Sessiz Kanal Kapalı (Hiçbiri)" to { onAfkChannelIdChanged(0) }) +
                voiceChannels.map { vChan -> "- ${vChan.name}" to { onAfkChannelIdChanged(vChan.id) } },
        )
        // The label splits the seconds with integer division, for example 300 gives "300
        // Saniye (5 Dakika)". The fixed choices are in seconds: 60, 180, 300, 600, 1800 and
        // 3600, which show as 1 to 60 minutes.
        AfkDropdownField(
            value = "$afkTimeout Saniye (${afkTimeout / 60} Dakika)",
            label = "Sessiz Kalırsa Otomasyon Zaman Aşımı",
            icon = Icons.Default.Timer,
            options = listOf(60, 180, 300, 600, 1800, 3600).map { secs -> "$secs Saniye (${secs / 60} Dakika)" to { onAfkTimeoutChanged(secs) } },
        )
    }
}

/** A read-only field that opens a menu of its options; choosing one runs its action and closes the menu. */
@Composable
private fun AfkDropdownField(value: String, label: String, icon: ImageVector, options: List<Pair<String, () -> Unit>>) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            label = { Text(text = label, fontSize = 11.sp) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = brivotorFieldColors(),
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
            leadingIcon = { Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp)) }
        )
        // Overlay parent click area: it sits on top of the read-only field, which can't take
        // focus, so any tap opens the menu.
        Box(modifier = Modifier.matchParentSize().clickable { expanded = true })
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(BrivotorColors.bgElevated).width(260.dp)
        ) {
            options.forEach { (text, choose) ->
                DropdownMenuItem(
                    text = { Text(text = text, color = BrivotorColors.textPrimary, fontSize = 11.sp) },
                    onClick = {
                        choose()
                        expanded = false
                    }
                )
            }
        }
    }
}

/**
 * Channel tab that hands ordering, edit and delete to ChannelAndCategoryDragOrganizer. It opens
 * ChannelEditAndPermissionsSheet while a channel is being edited.
 */
@Composable
private fun ServerChannelsManageTab(
    state: AppUiState,
    model: AppViewModel
) {
    // A non-null pair means the edit sheet is showing. It holds the channel and the sheet tab
    // reported by the organizer (0 general, 1 permissions), and null closes the sheet.
    var editingChannelWithTab by remember { mutableStateOf<Pair<ChannelModel, Int>?>(null) }
    
    val categories = state.categories
    val channels = state.channels
    
    // Keyed on model, so the organizer keeps getting the same lambda instance across
    // recompositions. It forwards the reordered category and channel lists unchanged.
    val onMoved = remember(model) {
        { newCats: List<com.brivotor.app.model.ChannelCategory>, newChans: List<com.brivotor.app.model.ChannelModel> ->
            model.reorderChannelsAndCategories(newCats, newChans)
        }
    }
    
    // Unkeyed remember is enough here because the lambda only writes the remembered state holder,
    // which never changes.
    val onEditRequested = remember {
        { ch: com.brivotor.app.model.ChannelModel, tab: Int ->
            editingChannelWithTab = Pair(ch, tab)
        }
    }
    
    // Deleting from the list goes straight to the model, with no confirmation in this code.
    val onDeleteRequested = remember(model) {
        { channelId: Int ->
            model.deleteChannel(channelId)
        }
    }
    
    com.brivotor.app.ui.components.ChannelAndCategoryDragOrganizer(
        categories = categories,
        channels = channels,
        onChannelAndCategoryMoved = onMoved,
        onChannelEditRequested = onEditRequested,
        onChannelDeleteRequested = onDeleteRequested,
        modifier = Modifier.fillMaxSize()
    )
    
    // Destructuring gives the channel and its tab. The sheet gets the current categories and
    // roles on each recomposition.
    editingChannelWithTab?.let { (ch, tab) ->
        val chCats = state.categories
        val chRoles = state.serverRoles
        
        // The dismiss lambda clears the pair, and that removes the sheet from composition on the
        // next pass.
        val onDismissRequest = remember {
            { editingChannelWithTab = null }
        }
        
        // Keyed on ch as well as model, so switching to another channel rebuilds the lambda.
        // Otherwise it would keep sending the earlier channel's ch.id. All sheet fields are passed
        // in order to updateChannelDetails.
        val onSaveRequest = remember(model, ch) {
            { name: String, topic: String, categoryId: Int?, slowmodeSeconds: Int, userLimit: Int, isPrivate: Boolean, isNsfw: Boolean, allowedRoleIds: List<Int>, permissionOverrides: Map<com.brivotor.app.model.PermissionKey, Boolean>, roleOverrides: Map<Int, Map<com.brivotor.app.model.PermissionKey, Boolean>> ->
                model.updateChannelDetails(ch.id, name, topic, categoryId, slowmodeSeconds, userLimit, isPrivate, isNsfw, allowedRoleIds, permissionOverrides, roleOverrides)
            }
        }
        
        // Also keyed on ch, for the same reason: setDefaultChannel must get the id of the channel
        // now open.
        val onSetDefaultRequest = remember(model, ch) {
            {
                model.setDefaultChannel(ch.id)
            }
        }
        
        // Deletes the channel that is being edited. This lambda does not clear
        // editingChannelWithTab.
        val onDeleteRequest = remember(model, ch) {
            {
                model.deleteChannel(ch.id)
            }
        }

        // tab is the sheet tab the organizer reported when editing began (0 general, 1 permissions).
        // The sheet opens on it.
        com.brivotor.app.ui.components.ChannelEditAndPermissionsSheet(
            channel = ch,
            categories = chCats,
            roles = chRoles,
            initialTab = tab,
            onDismiss = onDismissRequest,
            onSave = onSaveRequest,
            onSetDefault = onSetDefaultRequest,
            onDelete = onDeleteRequest
        )
    }
}
