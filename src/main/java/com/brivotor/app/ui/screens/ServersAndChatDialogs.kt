/*
 * The dialogs and pages the servers tab opens: adding a server (create one, or go to an invite by
 * its code), the explore page, the invite preview, a Loca tag's card, creating a channel in a
 * category and a category's rename and delete.
 */
package com.brivotor.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.model.ChannelCategory
import com.brivotor.app.model.ServerModel
import com.brivotor.app.ui.components.BrivotorDialogTitle
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorExploreSkeleton
import com.brivotor.app.ui.theme.BrivotorSegmentChip
import com.brivotor.app.ui.theme.LoadingPlaceholder
import com.brivotor.app.ui.theme.LocaTagBadge
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

/**
 * Wraps an AlertDialog whose body stacks the caller's content in a Column spaced 10dp. The confirm
 * button is the primary one and stays disabled while confirmEnabled is false. Both the cancel
 * button and a tap outside call onDismiss. The dialog never closes itself on confirm, so every
 * caller here ends its onConfirm with onDismiss().
 */
@Composable
internal fun FormDialog(
    title: String,
    confirmText: String,
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = BrivotorColors.bgApp,
        title = { BrivotorDialogTitle(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { content() } },
        confirmButton = { BrivotorButton(text = confirmText, onClick = onConfirm, enabled = confirmEnabled, primary = true, height = 40.dp) },
        dismissButton = { BrivotorButton(text = "Vazgeç", onClick = onDismiss, height = 40.dp) },
    )
}

/**
 * Holds no text of its own. The caller keeps the value and must write back what onValueChange
 * hands it, or typing changes nothing on screen.
 */
@Composable
internal fun FormField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(value, onValueChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = brivotorFieldColors())
}

@Composable
internal fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is the toggleable target, so a tap on the label flips the switch too. The
    // Switch gets onCheckedChange = null so it only shows the state, and each tap is handled once,
    // by the row.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = BrivotorColors.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** The rail's "+": create a server, or open the preview of an invite by its code (or link). */
@Composable
internal fun AddServerDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    // Both modes' fields live side by side for the dialog's lifetime. Switching chips hides one
    // set but keeps what was typed in it.
    var joinMode by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var isLoca by remember { mutableStateOf(false) }
    var locaTag by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    // In join mode the typed text is cut down to its last path segment. For example " a/b/AbC/ "
    // becomes "a/b/AbC/" after trim, "a/b/AbC" after trimEnd('/'), and "AbC" after
    // substringAfterLast('/'). A bare code with no slash passes through whole. In create mode,
    // name and description go to createServer as typed, untrimmed.
    FormDialog(
        title = "Sunucu Ekle",
        confirmText = if (joinMode) "Devam" else "Oluştur",
        confirmEnabled = if (joinMode) invite.isNotBlank() else name.isNotBlank(),
        onConfirm = {
            if (joinMode) vm.openInviteModal(invite.trim().trimEnd('/').substringAfterLast('/'))
            else vm.createServer(name, description, isLoca, locaTag)
            onDismiss()
        },
        onDismiss = onDismiss,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BrivotorSegmentChip("Yeni Sunucu", !joinMode, { joinMode = false }, Modifier.weight(1f))
            BrivotorSegmentChip("Davetle Katıl", joinMode, { joinMode = true }, Modifier.weight(1f))
        }
        if (joinMode) {
            FormField("Davet Kodu", invite) { invite = it }
        } else {
            FormField("Sunucu Adı", name) { name = it }
            FormField("Açıklama", description) { description = it }
            SwitchRow("Loca Sunucusu", isLoca) { isLoca = it }
            // Each edit keeps at most four characters and uppercases them, so pasting "abcdef"
            // stores "ABCD". The field is shown only while the Loca switch is on.
            if (isLoca) FormField("Loca Etiketi (en fazla 4)", locaTag) { locaTag = it.take(4).uppercase() }
        }
    }
}

/** The rail's explore tile: discoverable servers, searched as one types, to open or join. */
@Composable
internal fun ServerExplorePage(state: AppUiState, vm: AppViewModel, onClose: () -> Unit) {
    // query and locaOnly are kept as State objects rather than delegated vars, because
    // ServerExploreHeader is handed the objects themselves and reads and writes them.
    val query = remember { mutableStateOf("") }
    val locaOnly = remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once each time the page enters composition, with the query as it
    // stands then (empty). Later changes to query do not restart it.
    LaunchedEffect(Unit) { vm.loadExploreServers(query.value) }
    BackHandler(onBack = onClose)
    // The Loca-only filter works on whatever exploreServers already holds, on the device. Toggling
    // it does not ask the view model for a new list.
    val list = if (locaOnly.value) state.exploreServers.filter { it.isLoca } else state.exploreServers
    Surface(Modifier.fillMaxSize(), color = BrivotorColors.bgApp) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri", tint = BrivotorColors.textPrimary) }
                Text("Sunucu Keşfet", color = BrivotorColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            }
            Box(Modifier.padding(horizontal = 16.dp)) { ServerExploreHeader(vm, query, locaOnly) }
            // The skeleton shows only while a load runs and there is nothing to list. A list
            // already on screen stays visible during a reload. When nothing is loading and the
            // list is empty, an empty LazyColumn is drawn.
            if (state.isLoadingExplore && list.isEmpty()) BrivotorExploreSkeleton(LoadingPlaceholder.padding(16.dp))
            else LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Key, content type and row content are all built from the same filtered list, so
                // index i means the same server in each. Keys come from server ids, and LazyColumn
                // rejects duplicate keys, so ids in the list must be unique.
                items(
                    list.size,
                    key = ServerExploreItemKey({ it.id }, list),
                    contentType = ServerExploreContentType(ServerExploreNullContentType, list),
                    itemContent = ServerExploreItemContent(list, state, vm),
                )
            }
        }
    }
}

/** The preview of the server an invite leads to (activeInviteModalCode), to join it or open it. */
@Composable
internal fun ServerInviteModal(state: AppUiState, vm: AppViewModel) {
    // Without a pending invite code nothing is composed, which is how closeInviteModal makes the
    // dialog vanish.
    val code = state.activeInviteModalCode ?: return
    // Keyed on the code: a new code triggers a fresh load, while recompositions with the same code
    // do not.
    LaunchedEffect(code) { vm.loadInviteModal(code) }
    val server = state.activeInviteModalServer
    // Membership counts if either the preview marks the server as joined or its id is already in
    // the local server list.
    val alreadyMember = server != null && (server.isJoined || state.servers.any { it.id == server.id })
    AlertDialog(
        onDismissRequest = { vm.closeInviteModal() },
        containerColor = BrivotorColors.bgApp,
        title = { BrivotorDialogTitle("Sunucu Daveti") },
        text = {
            when {
                // The branches run in priority order: a loaded server wins over an error, and an
                // error wins over the spinner. The spinner therefore shows until one of the two
                // arrives.
                server != null -> ServerPreviewRow(server.name, server.emoji, server.iconUrl, server.description) { ServerBadge("${server.memberCount} üye") }
                state.inviteModalError != null -> Text(state.inviteModalError, color = BrivotorColors.textSecondary)
                else -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = BrivotorColors.textPrimary) }
            }
        },
        confirmButton = {
            if (server != null) {
                // The server handed to ServerJoinAction carries this modal's code in inviteCode,
                // whatever the loaded preview held there. Only the "already a member" path closes
                // the modal from here.
                val action = ServerJoinAction(alreadyMember, vm, server.copy(inviteCode = code))
                BrivotorButton(
                    text = if (alreadyMember) "Aç" else "Katıl",
                    onClick = {
                        action()
                        if (alreadyMember) vm.closeInviteModal()
                    },
                    primary = true,
                    height = 40.dp,
                )
            }
        },
        dismissButton = { BrivotorButton(text = "Vazgeç", onClick = { vm.closeInviteModal() }, height = 40.dp) },
    )
}

/** A server's icon beside its name, description and badges, as the invite preview and the Loca card show it. */
@Composable
private fun ServerPreviewRow(name: String, emoji: String?, iconUrl: String?, description: String, badges: @Composable () -> Unit) {
    // Every line of text sits in one column beside a 56dp avatar. A blank description is left out
    // rather than drawn empty, and badges are laid out in a row spaced 6dp.
    Row(verticalAlignment = Alignment.CenterVertically) {
        ServerAvatar(name = name, emoji = emoji, avatarUrl = iconUrl, size = 56.dp, corner = 16.dp)
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(name, color = BrivotorColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            if (description.isNotBlank()) Text(description, color = BrivotorColors.textSecondary, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) { badges() }
        }
    }
}

/** The card of the Loca tag last tapped: its server under its banner, and a way in (or to it, for a member). */
@Composable
internal fun LocaTagCard(state: AppUiState, vm: AppViewModel) {
    // Membership here is judged only by the local server list. Unlike the invite preview, there is
    // no joined flag to consult.
    val tag = state.activeLocaCard ?: return
    val alreadyMember = state.servers.any { it.id == tag.serverId }
    // Both the button's action and the dismiss paths end in closeLocaTagCard. A join therefore
    // closes the card right away, unlike the invite preview.
    AlertDialog(
        onDismissRequest = vm::closeLocaTagCard,
        containerColor = BrivotorColors.bgApp,
        title = { BrivotorDialogTitle("Loca Sunucusu") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The banner box keeps a fixed 80dp height and paints the fallback colour first. A
                // missing URL leaves only that colour, and a present one is cropped over it to
                // fill the box.
                Box(Modifier.fillMaxWidth().height(80.dp).clip(RoundedCornerShape(12.dp)).background(BrivotorColors.bgBannerFallback)) {
                    tag.serverBannerUrl?.let { AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                }
                // No emoji is passed, so the avatar has only the icon URL and the name to draw
                // from.
                ServerPreviewRow(tag.serverName, null, tag.serverIconUrl, tag.serverDescription) {
                    LocaTagBadge(tag) {}
                    ServerBadge("${tag.memberCount} üye")
                }
                if (tag.isPrivate) ServerBadge("Özel Sunucu", BrivotorColors.idle)
            }
        },
        confirmButton = {
            val action = ServerJoinAction(alreadyMember, vm, ServerModel(tag.serverId, tag.serverName, inviteCode = tag.inviteCode))
            BrivotorButton(
                text = if (alreadyMember) "Aç" else "Katıl",
                onClick = {
                    action()
                    vm.closeLocaTagCard()
                },
                primary = true,
                height = 40.dp,
            )
        },
        dismissButton = { BrivotorButton(text = "Kapat", onClick = vm::closeLocaTagCard, height = 40.dp) },
    )
}

/**
 * Each pair is the type string passed to createChannel, then the chip's label. List order is the
 * chips' left-to-right order.
 */
private val CHANNEL_KINDS = listOf("text" to "Metin", "voice" to "Ses", "stage" to "Sahne", "announcement" to "Duyuru", "rules" to "Kurallar", "forum" to "Forum")

/** A category's "+": a new channel in that category. */
@Composable
internal fun CreateChannelDialog(categoryId: Int, vm: AppViewModel, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    // Holds a key from CHANNEL_KINDS and starts at "text", so the first chip is selected when the
    // dialog opens.
    var type by remember { mutableStateOf("text") }
    var isPrivate by remember { mutableStateOf(false) }
    var isNsfw by remember { mutableStateOf(false) }
    // The name goes to createChannel untrimmed, and the channel lands in the categoryId the caller
    // opened the dialog with.
    FormDialog(
        title = "Kanal Oluştur",
        confirmText = "Oluştur",
        confirmEnabled = name.isNotBlank(),
        onConfirm = {
            vm.createChannel(name, type, isPrivate, isNsfw, categoryId)
            onDismiss()
        },
        onDismiss = onDismiss,
    ) {
        FormField("Kanal Adı", name) { name = it }
        // Six chips may not fit the dialog's width, so the row scrolls sideways.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CHANNEL_KINDS.forEach { (kind, label) -> BrivotorSegmentChip(label, type == kind, { type = kind }) }
        }
        SwitchRow("Özel Kanal", isPrivate) { isPrivate = it }
        // The NSFW switch is not offered for the "rules" type.
        if (type != "rules") SwitchRow("NSFW", isNsfw) { isNsfw = it }
    }
}

/** A category's long press: rename it, or delete it (its channels stay, without a category). */
@Composable
internal fun CategoryActionsDialog(category: ChannelCategory, vm: AppViewModel, onDismiss: () -> Unit) {
    // Both states are keyed on the category id. Opening the dialog for another category resets the
    // field to that category's name and leaves the delete step; recompositions for the same
    // category keep the edits.
    var name by remember(category.id) { mutableStateOf(category.name) }
    var confirmDelete by remember(category.id) { mutableStateOf(false) }
    // The delete confirmation replaces the rename form in place. Its cancel calls onDismiss, which
    // closes everything rather than going back to the rename form.
    if (confirmDelete) {
        FormDialog(
            title = "Kategoriyi Sil",
            confirmText = "Evet, Sil",
            confirmEnabled = true,
            onConfirm = {
                vm.deleteCategory(category.id)
                onDismiss()
            },
            onDismiss = onDismiss,
        ) {
            Text("${category.name} kategorisi silinecek; içindeki kanallar kategorisiz kalır.", color = BrivotorColors.textSecondary)
        }
        // Returning here keeps the rename form from being composed as a second dialog on top.
        return
    }
    // Save stays disabled until the trimmed text differs from the current name. For example,
    // "Genel " against "Genel" stays disabled. renameCategory still receives the text untrimmed.
    FormDialog(
        title = category.name,
        confirmText = "Kaydet",
        confirmEnabled = name.isNotBlank() && name.trim() != category.name,
        onConfirm = {
            vm.renameCategory(category.id, name)
            onDismiss()
        },
        onDismiss = onDismiss,
    ) {
        FormField("Kategori Adı", name) { name = it }
        BrivotorButton(text = "Kategoriyi Sil", onClick = { confirmDelete = true }, danger = true, height = 40.dp, modifier = Modifier.fillMaxWidth())
    }
}
