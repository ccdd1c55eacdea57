/*
 * Shows a modal bottom sheet for editing one channel's settings, role access and permission
 * overrides, plus a three-button control for a single permission value. The main composable seeds
 * Compose state from the ChannelModel and hands every state holder to
 * ChannelEditAndPermissionsSheetContent, which renders the tabs and calls onSave. Most state is
 * keyed on channel.id, so opening a different channel discards unsaved edits. CHANNEL_PERM_SPECS
 * sets both which rows appear and the starting value of each permission. Deletion goes through a
 * confirmation dialog drawn beside the sheet.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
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

import com.brivotor.app.model.ChannelCategory
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.RoleModel
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorButton

/**
 * Each key string is used as-is in the permissions map and the "roleId:key" entries passed to
 * onSave. The entries are filtered by their voiceOnly and textOnly flags, and defaultEveryone
 * seeds any key without a stored override.
 */
private val CHANNEL_PERM_SPECS = listOf(
    ChannelPermSpec("view_channel", "Kanalı Görüntüle", "Üyelerin bu kanalı kanal listesinde görmesini sağlar.", false, false, true),
    ChannelPermSpec("send_messages", "Mesaj Gönder", "Üyelerin bu kanala metin mesajı göndermesine izin verir.", false, true, true),
    ChannelPermSpec("read_history", "Mesaj Geçmişini Oku", "Üyelerin önceki mesajları görüntülemesine izin verir.", false, true, true),
    ChannelPermSpec("attach_files", "Dosya & Görsel Ekle", "Fotoğraf, video ve dosya yüklemeye izin verir.", false, true, true),
    ChannelPermSpec("send_links", "Bağlantı Paylaş", "Mesajlarda web bağlantısı paylaşmaya izin verir.", false, true, true),
    ChannelPermSpec("create_polls", "Anket Oluştur", "Kanalda oylama / anket başlatmaya izin verir.", false, true, true),
    ChannelPermSpec("mention_everyone", "@everyone ve @here Etiketle", "Tüm kanal üyelerine bildirim göndermeye izin verir.", false, true, false),
    ChannelPermSpec("manage_messages", "Mesajları Yönet", "Diğer üyelerin mesajlarını silme ve sabitleme yetkisi.", false, true, false),
    ChannelPermSpec("connect", "Ses Kanalına Bağlan", "Bu ses kanalına katılmaya izin verir.", true, false, true),
    ChannelPermSpec("speak", "Konuş", "Ses kanalında mikrofon kullanmaya izin verir.", true, false, true),
    ChannelPermSpec("stream", "Ekran Paylaşımı & Video", "Ses kanalında canlı ekran yayını açmaya izin verir.", true, false, true),
    ChannelPermSpec("mute_members", "Üyeleri Sustur", "Ses kanalındaki diğer üyeleri susturma yetkisi.", true, false, false)
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelEditAndPermissionsSheet(
    channel: ChannelModel,
    categories: List<ChannelCategory>,
    roles: List<RoleModel>,
    initialTab: Int = 0,
    onDismiss: () -> Unit,
    onSave: (
        name: String,
        topic: String,
        categoryId: Int?,
        slowmodeSeconds: Int,
        userLimit: Int,
        isPrivate: Boolean,
        isNsfw: Boolean,
        allowedRoleIds: List<Int>,
        permissionOverrides: Map<String, Boolean>,
        roleOverrides: Map<Int, Map<String, Boolean>>
    ) -> Unit,
    onSetDefault: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null
) {
    // Keyed on initialTab as well as channel.id, so a caller opening the same channel at
    // another tab resets this value.
    val tab = remember(channel.id, initialTab) { mutableIntStateOf(initialTab) }
    // These holders are keyed only on channel.id, so a changed ChannelModel with the same id keeps
    // the user's edits instead of re-reading the model.
    val name = remember(channel.id) { mutableStateOf(channel.name) }
    val topic = remember(channel.id) { mutableStateOf(channel.topic) }
    val categoryId = remember(channel.id) { mutableStateOf(channel.categoryId) }
    // Held as text so the field can be edited freely; a slowmode of 30 starts as "30".
    val slowmode = remember(channel.id) { mutableStateOf(channel.slowmodeSeconds.toString()) }
    val userLimit = remember(channel.id) { mutableStateOf(channel.userLimit.toString()) }
    val isPrivate = remember(channel.id) { mutableStateOf(channel.isPrivate) }
    val isNsfw = remember(channel.id) { mutableStateOf(channel.isNsfw) }

    // Not keyed on the channel, so it survives a channel switch while the sheet stays composed.
    val confirmDelete = remember { mutableStateOf(false) }

    // Role ids allowed on the channel
    val allowedRoles = remember(channel.id) {
        // Copies the ids into a snapshot list, so adding or removing roles here leaves
        // channel.allowedRoleIds untouched.
        mutableStateListOf<Int>().apply { addAll(channel.allowedRoleIds) }
    }
    val permissions = remember(channel.id) {
        // Every spec key gets an entry, including keys hidden for this channel type, so onSave
        // always receives the full set.
        mutableStateMapOf<String, Boolean>().apply {
            CHANNEL_PERM_SPECS.forEach { spec ->
                val rawVal = channel.permissionOverrides[spec.key]
                // A stored override wins. A missing key or a stored null falls back to the
                // default. For a private channel, view_channel with no override starts false, and
                // every other key uses defaultEveryone.
                put(spec.key, rawVal ?: if (spec.key == "view_channel" && channel.isPrivate) false else spec.defaultEveryone)
            }
        }
    }

    // Role overrides flattened to "roleId:permissionKey" entries
    val roleOverrides = remember(channel.id) {
        // Nested role maps are flattened so one snapshot map can hold them. For example, role 5
        // with {"speak": false} becomes the entry "5:speak" → false.
        mutableStateMapOf<String, Boolean>().apply {
            channel.roleOverrides.forEach { (roleId, perms) ->
                perms.forEach { (key, value) ->
                    put("$roleId:$key", value)
                }
            }
        }
    }

    // Recomputed only when the roles list itself changes.
    val nonEveryoneRoles = remember(roles) {
        roles.filter { !it.isEveryone }
    }

    // The permission target being edited (0 = @everyone); back to @everyone whenever another
    // channel is shown.
    val selectedPermRoleId = remember(channel.id) { mutableIntStateOf(0) }
    // Stage channels get the same permission rows as voice channels.
    val isVoice = channel.type == "voice" || channel.type == "stage"

    // Voice channels drop text-only specs and text channels drop voice-only specs. Specs with
    // neither flag, such as view_channel, appear for both.
    val visibleSpecs = remember(isVoice) {
        CHANNEL_PERM_SPECS.filter { if (isVoice) !it.textOnly else !it.voiceOnly }
    }

    // Dismissing the sheet only calls onDismiss, so edits reach the caller only through onSave in
    // the content.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = BrivotorColors.bgApp,
        contentColor = BrivotorColors.textPrimary,
        tonalElevation = 0.dp
    ) {
        // All the state holders are passed by reference, so the content's edits write straight
        // into the state declared above.
        ChannelEditAndPermissionsSheetContent(
            onDismiss = onDismiss,
            isVoice = isVoice,
            channel = channel,
            tab = tab,
            name = name,
            topic = topic,
            categories = categories,
            relevantSpecs = visibleSpecs,
            customRoles = nonEveryoneRoles,
            selectedCategoryId = categoryId,
            slowmodeText = slowmode,
            userLimitText = userLimit,
            isNsfw = isNsfw,
            isPrivate = isPrivate,
            baseOverrides = permissions,
            allowedRoleIds = allowedRoles,
            onSetDefault = onSetDefault,
            onDelete = onDelete,
            confirmDelete = confirmDelete,
            selectedPermRoleId = selectedPermRoleId,
            roleOverridesState = roleOverrides,
            onSave = onSave
        )(this)
    }

    // The dialog is only shown when onDelete is provided, even if confirmDelete was set.
    if (confirmDelete.value && onDelete != null) {
        // Drawn outside the sheet's content, so it stays up over the sheet until one of its
        // buttons or a dismiss closes it.
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { BrivotorDialogTitle(title = "Kanalı Sil") },
            text = { Text("#${channel.name} kanalı ve içindeki tüm mesajlar kalıcı olarak silinecek.", color = BrivotorColors.textSecondary) },
            confirmButton = {
                BrivotorButton(text = "Evet, Sil", onClick = { confirmDelete.value = false; onDelete(); onDismiss() }, danger = true, height = 40.dp)
            },
            dismissButton = {
                BrivotorButton(text = "Vazgeç", onClick = { confirmDelete.value = false }, height = 40.dp)
            },
            containerColor = BrivotorColors.bgApp,
            modifier = Modifier.border(1.dp, BrivotorColors.border, RoundedCornerShape(16.dp))
        )
    }
}

/**
 * Maps false to deny, null to neutral and true to allow, and highlights exactly one of the three
 * buttons. Tapping the selected button emits the same value again rather than clearing it; the
 * caller decides what to store.
 */
@Composable
private fun TriStatePermControl(
    value: Boolean?,
    onChange: (Boolean?) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // DENY (X)
        val isDeny = value == false
        // clip comes before clickable, so the press ripple stays inside the rounded square.
        Surface(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(7.dp))
                .clickable { onChange(false) },
            shape = RoundedCornerShape(7.dp),
            color = if (isDeny) Color(0xFF2E1619) else BrivotorColors.bgApp,
            border = androidx.compose.foundation.BorderStroke(1.dp, if (isDeny) BrivotorColors.dnd else BrivotorColors.border)
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The colour tint, not the icon, shows the selected state. Unselected icons use
                // the muted text colour.
                Icon(Icons.Default.Close, contentDescription = "Reddet", modifier = Modifier.size(15.dp), tint = if (isDeny) BrivotorColors.dnd else BrivotorColors.textMuted)
            }
        }

        // NEUTRAL (/)
        val isNeutral = value == null
        // Neutral (null) means no override is set, so the row falls back to whatever applies
        // without it.
        Surface(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(7.dp))
                .clickable { onChange(null) },
            shape = RoundedCornerShape(7.dp),
            color = if (isNeutral) BrivotorColors.bgActive else BrivotorColors.bgApp,
            border = androidx.compose.foundation.BorderStroke(1.dp, if (isNeutral) BrivotorColors.borderActive else BrivotorColors.border)
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The slash is drawn as text because no icon is used for the neutral state.
                Text("/", color = if (isNeutral) BrivotorColors.textPrimary else BrivotorColors.textMuted, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            }
        }

        // ALLOW (✔)
        val isAllow = value == true
        // Allow uses the online colour for its border and tint, mirroring deny's use of the dnd
        // colour.
        Surface(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(7.dp))
                .clickable { onChange(true) },
            shape = RoundedCornerShape(7.dp),
            color = if (isAllow) Color(0xFF15291D) else BrivotorColors.bgApp,
            border = androidx.compose.foundation.BorderStroke(1.dp, if (isAllow) BrivotorColors.online else BrivotorColors.border)
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Check, contentDescription = "İzin Ver", modifier = Modifier.size(15.dp), tint = if (isAllow) BrivotorColors.online else BrivotorColors.textMuted)
            }
        }
    }
}
