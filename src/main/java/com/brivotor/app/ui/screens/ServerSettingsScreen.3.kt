/*
 * Two private Compose tabs for managing a server: a role list with a create/edit dialog, and a
 * list of join requests that opens a moderation sheet. The roles tab keeps two local states,
 * selectedRole and roleDialogOpen. The dialog is shown while either is set, and every way out of
 * it clears both. Permission switches start from the role's stored map or from a default set. They
 * are then copied to a plain map and handed to the view model's create or update call. The members
 * tab reloads join requests when the active server changes and keeps the selected member until the
 * sheet's callback clears it.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.MemberModel
import com.brivotor.app.model.RoleModel
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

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

    // TÜM Brivotor İZİNLERİ (Tam Liste)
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
        items(state.serverRoles, key = { "srole_" + it.id }) { role ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { selectedRole.value = role }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = role.name.orEmpty(), modifier = Modifier.weight(1f))
                // Calls the view model with only the role id and leaves selectedRole unchanged.
                TextButton(onClick = { model.deleteServerRole(role.id) }) {
                    Text("Sil")
                }
            }
        }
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
        val permissionsSet = remember(role?.id) {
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
                                    checked = permissionsSet[key] == true,
                                    onCheckedChange = { permissionsSet[key] = it }
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    val permissions = permissionsSet.toMap()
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
        // Passes this LazyListScope along with selectedMember so addMemberItems can add rows to
        // this list.
        addMemberItems(state.serverJoinRequests, state, model, selectedMember, this)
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
