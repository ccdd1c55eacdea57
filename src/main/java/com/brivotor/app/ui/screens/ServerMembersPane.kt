/*
 * The open server's members: the member list of the servers tab (grouped under the members' top
 * roles; a tap opens the profile popover, the manage action the moderation sheet), the member row
 * both lists draw, the moderation sheet (nickname, roles, timeout, kick, ban; each part only with
 * the permission it needs) and the profile popover any screen opens through inspectUserPopover.
 */
package com.brivotor.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.LocaTag
import com.brivotor.app.model.MemberModel
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorMembersSkeleton
import com.brivotor.app.ui.theme.BrivotorOwnerCrownIcon
import com.brivotor.app.ui.theme.BrivotorProfileCardSkeleton
import com.brivotor.app.ui.theme.BrivotorSegmentChip
import com.brivotor.app.ui.theme.LoadingPlaceholder
import com.brivotor.app.ui.theme.LocaTagBadge
import com.brivotor.app.ui.theme.MemberThemeRowSurface
import com.brivotor.app.ui.theme.parseHexColor
import com.brivotor.app.ui.theme.statusToTurkish
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

/** The open server's members, grouped under their top role; members without one come last. */
@Composable
internal fun ServerMembersPane(state: AppUiState, vm: AppViewModel, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    LaunchedEffect(state.activeServerId) { vm.loadMembers(state.activeServerId) }
    var managed by remember { mutableStateOf<MemberModel?>(null) }
    val perms = state.myServerPermissions
    val canModerate = perms["kick_members"] == true || perms["ban_members"] == true || perms["manage_roles"] == true
    val groups = remember(state.members, state.serverRoles) {
        val byRole = state.members.groupBy { it.primaryRoleId ?: 0 }
        state.serverRoles.filter { !it.isEveryone }.sortedByDescending { it.position }.mapNotNull { role ->
            byRole[role.id]?.let { RoleMemberGroup("role_${role.id}", "${role.name.uppercase()} — ${it.size}", role.color, role.iconUrl, it) }
        } + listOfNotNull(byRole[0]?.let { RoleMemberGroup("role_0", "ÜYELER — ${it.size}", null, null, it) })
    }
    Surface(Modifier.fillMaxSize(), color = BrivotorColors.bgApp) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().background(BrivotorColors.bgSurface).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri", tint = BrivotorColors.textPrimary) }
                Text("Üyeler", color = BrivotorColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            }
            HorizontalDivider(color = BrivotorColors.border)
            if (state.members.isEmpty()) BrivotorMembersSkeleton(LoadingPlaceholder.padding(horizontal = 12.dp))
            else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                groups.forEach { group ->
                    item(key = group.key) { RoleGroupHeader(group) }
                    val row = ServerMembersItemContent(group.members, true, canModerate, state, { vm.inspectUserPopover(it.id, true) }, { managed = it }, vm)
                    items(group.members.size, key = MemberItemKey({ "${group.key}_${(it as MemberModel).id}" }, group.members)) { row(this, it) }
                }
            }
        }
    }
    managed?.let { member -> MemberModerationSheet(member, state, vm) { managed = null } }
}

/** One member on their member theme: avatar with presence, the name in the top role's colour, the top role, and the manage action when allowed. */
@Composable
internal fun MemberThemeListRow(
    member: MemberModel,
    animateFrames: Boolean = true,
    selectAction: () -> Unit,
    moderateAction: () -> Unit,
    isModeratable: Boolean,
    onTagMember: ((LocaTag) -> Unit)? = null,
) {
    MemberThemeRowSurface(themeUrl = member.memberThemeUrl, modifier = Modifier.fillMaxWidth(), onClick = selectAction) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BrivotorAvatar(member.avatarUrl, member.displayName, 38.dp, frameUrl = member.memberFrameUrl, animationsEnabled = animateFrames, status = member.status)
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        member.nickname ?: member.displayName,
                        color = parseHexColor(member.roleColor, BrivotorColors.textPrimary),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (member.isOwner) BrivotorOwnerCrownIcon(13.dp)
                    member.locaTag?.let { tag -> LocaTagBadge(tag) { onTagMember?.invoke(tag) } }
                }
                Text(member.primaryRoleName ?: "@${member.username}", color = BrivotorColors.textMuted, fontSize = 11.sp, maxLines = 1)
            }
            if (isModeratable) {
                IconButton(onClick = moderateAction) { Icon(Icons.Default.Gavel, contentDescription = "Üyeyi Yönet", tint = BrivotorColors.textSecondary) }
            }
        }
    }
}

/** What the nickname field shows while empty: the name the member goes by now. */
@Composable
internal fun NicknameLabel(member: MemberModel) {
    Text(member.nickname ?: member.displayName, color = BrivotorColors.textMuted)
}

/**
 * Moderating one member: their nickname (one's own always, others' with manage_server), their roles
 * (manage_roles), a timeout and a kick (kick_members), a ban (ban_members). Nothing but the
 * nickname applies to oneself or to the owner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MemberModerationSheet(member: MemberModel, state: AppUiState, model: AppViewModel, onDismiss: () -> Unit) {
    val perms = state.myServerPermissions
    val isSelf = member.id == state.currentUser?.id
    val actionable = !isSelf && !member.isOwner
    val nicknameInput = remember(member.id) { mutableStateOf(member.nickname.orEmpty()) }
    val selectedRoleIds = remember(member.id) { member.roles.map { it.id }.toMutableStateList() }
    var confirm by remember(member.id) { mutableStateOf<String?>(null) }
    var banReason by remember(member.id) { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = BrivotorColors.bgApp) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BrivotorAvatar(member.avatarUrl, member.displayName, 44.dp, frameUrl = member.memberFrameUrl, status = member.status)
                Column {
                    Text(member.nickname ?: member.displayName, color = BrivotorColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    Text("@${member.username}", color = BrivotorColors.textMuted, fontSize = 12.sp)
                    member.timeoutUntil?.let { Text("Zaman aşımı: $it", color = BrivotorColors.dnd, fontSize = 11.sp) }
                }
            }
            if (isSelf || perms["manage_server"] == true) ServerNicknameContent(nicknameInput, model, member)()
            state.slashCommands.filter { it.commandType == "user" }.takeIf { it.isNotEmpty() && !member.isBot }?.let { MemberUserCommands(it, model, member, onDismiss) }
            if (perms["manage_roles"] == true) {
                MemberModerationRolesContent(state.serverRoles.filter { !it.isEveryone }, model, member, selectedRoleIds, onDismiss)
            }
            if (actionable && perms["kick_members"] == true) {
                Text("ZAMAN AŞIMI", color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(start = 12.dp, top = 12.dp))
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(5 to "5 dk", 60 to "1 saat", 1440 to "1 gün", 10080 to "1 hafta").forEach { (minutes, label) ->
                        BrivotorSegmentChip(label, false, { model.timeoutMember(member.id, minutes); onDismiss() })
                    }
                    if (member.timeoutUntil != null) BrivotorSegmentChip("Kaldır", false, { model.timeoutMember(member.id, 0); onDismiss() })
                }
            }
            if (actionable && (perms["kick_members"] == true || perms["ban_members"] == true)) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (perms["kick_members"] == true) BrivotorButton("Sunucudan At", { confirm = "kick" }, Modifier.weight(1f), danger = true, height = 42.dp)
                    if (perms["ban_members"] == true) BrivotorButton("Yasakla", { confirm = "ban" }, Modifier.weight(1f), danger = true, height = 42.dp)
                }
            }
        }
    }
    confirm?.let { action ->
        val name = member.nickname ?: member.displayName
        FormDialog(
            title = if (action == "ban") "Üyeyi Yasakla" else "Üyeyi At",
            confirmText = if (action == "ban") "Evet, Yasakla" else "Evet, At",
            confirmEnabled = true,
            onConfirm = {
                if (action == "ban") model.banMember(member.id, banReason) else model.kickMember(member.id)
                confirm = null
                onDismiss()
            },
            onDismiss = { confirm = null },
        ) {
            Text(
                if (action == "ban") "$name sunucudan atılacak ve davetle bile geri dönemeyecek." else "$name sunucudan atılacak; bir davetle yeniden katılabilir.",
                color = BrivotorColors.textSecondary,
            )
            if (action == "ban") FormField("Sebep (isteğe bağlı)", banReason) { banReason = it }
        }
    }
}

/**
 * The profile popover of state.activeUserPopover: banner, avatar, names, status and bio. Opened
 * from a server, it also shows the user's nickname and roles there.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun UserProfilePopover(state: AppUiState, vm: AppViewModel) {
    val user = state.activeUserPopover
    if (user == null && !state.isUserPopoverLoading) return
    ModalBottomSheet(onDismissRequest = vm::closeUserPopover, containerColor = BrivotorColors.bgApp) {
        if (user == null) {
            BrivotorProfileCardSkeleton(LoadingPlaceholder.padding(bottom = 24.dp))
            return@ModalBottomSheet
        }
        val member = if (state.activeUserPopoverFromServer) state.members.firstOrNull { it.id == user.id } else null
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            user.bannerUrl?.let {
                coil.compose.AsyncImage(
                    model = it,
                    contentDescription = null,
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(96.dp).background(BrivotorColors.bgBannerFallback, RoundedCornerShape(12.dp)),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                BrivotorAvatar(user.avatarUrl, user.displayName, 64.dp, frameUrl = user.memberFrameUrl, status = user.status)
                Column(Modifier.weight(1f)) {
                    Text(member?.nickname ?: user.displayName, color = BrivotorColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Text("@${user.username}", color = BrivotorColors.textMuted, fontSize = 13.sp)
                    Text(statusToTurkish(user.status), color = BrivotorColors.textSecondary, fontSize = 12.sp)
                }
            }
            if (user.customStatus.isNotBlank()) Text(user.customStatus, color = BrivotorColors.textSecondary, fontSize = 13.sp)
            if (user.bio.isNotBlank()) {
                Text("HAKKINDA", color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                Text(user.bio, color = BrivotorColors.textPrimary, fontSize = 13.sp)
            }
            if (member != null && (member.id == state.currentUser?.id || state.myServerPermissions["manage_server"] == true)) {
                val nickname = remember(member.id) { mutableStateOf(member.nickname.orEmpty()) }
                ServerNicknameContent(nickname, vm, member)()
            }
            if (member != null) {
                Text("ROLLER", color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                if (member.roles.isEmpty()) Text("Rol yok", color = BrivotorColors.textSecondary, fontSize = 13.sp)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    member.roles.forEach { role ->
                        Surface(shape = RoundedCornerShape(8.dp), color = BrivotorColors.bgSurface) {
                            Text(role.name, color = parseHexColor(role.color, BrivotorColors.textPrimary), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                        }
                    }
                }
            }
            BrivotorButton("Kapat", vm::closeUserPopover, Modifier.fillMaxWidth(), height = 42.dp)
        }
    }
}

/** The channel pane header's buttons: the member list, and the server settings for those who manage anything in it. */
@Composable
internal fun ServerPaneHeaderActions(state: AppUiState, vm: AppViewModel, onOpenMembers: () -> Unit) {
    IconButton(onClick = onOpenMembers) { Icon(Icons.Default.Group, contentDescription = "Üyeler", tint = BrivotorColors.textSecondary) }
    val manages = listOf("manage_server", "manage_channels", "manage_roles", "kick_members", "ban_members", "manage_emojis")
    if (manages.any { state.myServerPermissions[it] == true }) {
        IconButton(onClick = { vm.openServerSettings(true) }) { Icon(Icons.Default.Settings, contentDescription = "Sunucu Ayarları", tint = BrivotorColors.textSecondary) }
    }
}
