/*
 * Renders an editable settings form for one server and sends the edits to AppViewModel. Each field
 * is copied from ServerModel or AppUiState into local Compose state and edited in place. The edits
 * leave the screen only when the save button passes all of them to updateServer in one call. Icon
 * and banner take a separate path: picking an image starts an upload through the view model at
 * once, and a loading flag stays set until that upload's onComplete callback clears it. Perk flags
 * worked out at the top decide which inputs are enabled, and ownership decides whether the delete
 * button and its confirmation dialog can appear.
 */
package com.brivotor.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.model.ServerEmojiItem
import com.brivotor.app.model.ServerModel
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorGhostButton
import com.brivotor.app.ui.theme.ServerSettingsPrimaumCard
import com.brivotor.app.ui.theme.brivotorElasticOverscroll
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

// Server settings form: banner and icon, name, description, invite code, local tag or
// discoverability, join approval, link previews, AFK channel, save and delete.
@Composable
internal fun ServerOverviewTab(
    server: ServerModel,
    state: AppUiState,
    viewModel: AppViewModel
) {
    val context = LocalContext.current
    val currentUser = state.currentUser
    // A user counts as admin with role "admin" or id 1. Admins pass every perk check below
    // whatever the Primaum level is.
    val isAdmin = currentUser?.role == "admin" || currentUser?.id == 1
    // The active Primaum info only counts when it belongs to this server. Info for another server
    // becomes null here, so its level and perks are ignored.
    val effectivePrimaum = state.activePrimaumInfo?.takeIf { it.serverId == server.id }
    // The higher of the two levels wins. For example, server level 0 with active info at level 2
    // gives 2, and with no active info the server's own level is used.
    val primaumLevel = maxOf(server.primaumLevel, effectivePrimaum?.level ?: 0)
    val primaumPerks = effectivePrimaum?.perks
    // Animated uploads are allowed from level 1, or when either perk source sets gifServerIcon. A
    // null perks object fails its check.
    val hasAnimated = isAdmin || primaumLevel >= 1 || server.primaumPerks.gifServerIcon || primaumPerks?.gifServerIcon == true
    // Custom invite codes need level 2 or the vanityInvite perk. A level-1 server without that
    // perk therefore gets animated images but a locked invite field.
    val hasVanity = isAdmin || primaumLevel >= 2 || server.primaumPerks.vanityInvite || primaumPerks?.vanityInvite == true

    // Each field is keyed on the server id and its server-side value. Switching servers, or
    // receiving a new value for that field, discards unsaved local edits and reseeds the field;
    // for example, a typed name is replaced when server.name changes.
    var name by remember(server.id, server.name) { mutableStateOf(server.name) }
    var description by remember(server.id, server.description) { mutableStateOf(server.description) }
    var inviteCode by remember(server.id, server.inviteCode) { mutableStateOf(server.inviteCode) }
    var isDiscoverable by remember(server.id, server.isDiscoverable) { mutableStateOf(server.isDiscoverable) }
    var requireApproval by remember(server.id, server.requireApproval) { mutableStateOf(server.requireApproval) }
    var disableLinkPreviews by remember(server.id, server.disableLinkPreviews) { mutableStateOf(server.disableLinkPreviews) }
    // Nullable tag values become empty strings so the text inputs always hold text. Save trims
    // them again.
    val locaTagState = remember(server.id, server.locaTag) { mutableStateOf(server.locaTag ?: "") }
    var locaTag by locaTagState
    val locaTagIconState = remember(server.id, server.locaTagIconRaw) { mutableStateOf(server.locaTagIconRaw ?: "") }
    var locaTagIconRaw by locaTagIconState
    // Keyed on state values rather than server fields, so the AFK pair resets whenever the view
    // model publishes new AFK settings.
    var afkChannelId by remember(server.id, state.serverAfkChannelId) { mutableIntStateOf(state.serverAfkChannelId) }
    // The timeout is raised to at least 60, so a stored 0 or 30 shows as 60. That raised value is
    // what save sends unless the user changes it.
    var afkTimeout by remember(server.id, state.serverAfkTimeout) { mutableIntStateOf(maxOf(60, state.serverAfkTimeout)) }
    // The picked Uris are keyed on the server id, so they survive recompositions but not a switch
    // to another server. They keep the preview showing the local image after the upload finishes.
    var selectedIconUri by remember(server.id) { mutableStateOf<Uri?>(null) }
    var selectedBannerUri by remember(server.id) { mutableStateOf<Uri?>(null) }
    // The upload flags are keyed on the server id, so switching servers clears a spinner left over
    // from the previous one.
    var isIconLoading by remember(server.id) { mutableStateOf(false) }
    var isBannerUploading by remember(server.id) { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // Only channels typed "voice" can be chosen as the AFK channel. The list is recomputed only
    // when the channel list changes.
    val voiceChannels = remember(state.channels) {
        state.channels.filter { it.type == "voice" }
    }

    // The callback is rebuilt when any key changes, including the loading flag and the server id,
    // so it writes the current server's preview and flag. The launcher always invokes the newest
    // callback passed to it.
    val onIconPicked = remember(context, hasAnimated, viewModel, isIconLoading, server.id) {
        { uri: Uri? ->
            if (uri != null) {
                // A null Uri means the picker was closed without a choice, and nothing changes.
                // The flag is set before the upload starts so the tile shows a spinner at once,
                // and only onComplete clears it.
                isIconLoading = true
                selectedIconUri = uri
                // allowAnimated carries the perk result into the upload call; no file-type check
                // happens on this screen.
                viewModel.uploadServerIcon(
                    context = context,
                    uri = uri,
                    allowAnimated = hasAnimated,
                    onComplete = { isIconLoading = false }
                )
            }
        }
    }
    val iconLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), onIconPicked)

    val onBannerPicked = remember(context, hasAnimated, viewModel, isBannerUploading, server.id) {
        { uri: Uri? ->
            if (uri != null) {
                // Same order as the icon: flag first, then the preview Uri, then the upload whose
                // onComplete clears the flag.
                isBannerUploading = true
                selectedBannerUri = uri
                viewModel.uploadServerBanner(
                    context = context,
                    uri = uri,
                    allowAnimated = hasAnimated,
                    onComplete = { isBannerUploading = false }
                )
            }
        }
    }
    val bannerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), onBannerPicked)

    // Both flags are false while the matching upload runs. During a banner upload the banner falls
    // back to the gradient placeholder even if an image exists, and a blank server URL counts as
    // no image.
    val hasBanner = !isBannerUploading && (selectedBannerUri != null || !server.bannerUrl.isNullOrBlank())
    // hasIcon only gates the small camera badge. The tile picks its own content in the when below.
    val hasIcon = !isIconLoading && (selectedIconUri != null || !server.iconUrl.isNullOrBlank())

    Column(
        modifier = Modifier
            .fillMaxSize()
            .brivotorElasticOverscroll(true)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Banner card: tapping anywhere on it opens the banner picker, while the icon tile inside
        // handles its own taps.
        Surface(
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = BrivotorColors.bgSurface,
            border = BorderStroke(1.dp, BrivotorColors.border)
        ) {
            // Clipping here keeps the cropped image and the overlays inside the card's rounded
            // corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(108.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { bannerLauncher.launch("image/*") }
            ) {
                if (hasBanner) {
                    // A freshly picked Uri takes precedence over the stored URL, so the preview
                    // shows the new image before the server's URL is used.
                    AsyncImage(
                        model = selectedBannerUri ?: server.bannerUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xFF101828), Color(0xFF243449)))))
                }

                // A dark vertical gradient is drawn over either background so the white controls
                // stay readable on light banners.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black.copy(alpha = 0.38f), Color.Black.copy(alpha = 0.72f))
                            )
                        )
                )

                // During a banner upload, a dimmed spinner layer replaces all controls, including
                // the icon tile. The icon picker therefore cannot be opened until the upload ends.
                if (isBannerUploading) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.5f)),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            color = BrivotorColors.white,
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp
                        )
                    }
                } else {
                    // This centered hint has no click handler of its own, so the outer Box's
                    // banner click applies to it.
                    Row(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .background(Color.Black.copy(alpha = 0.23f), RoundedCornerShape(10.dp))
                            .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Icon(Icons.Default.PhotoCamera, contentDescription = null, tint = Color.White.copy(alpha = 0.88f), modifier = Modifier.size(14.dp))
                        Text(
                            "Değiştir",
                            color = Color.White.copy(alpha = 0.88f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }

                    // The icon tile has its own clickable, which takes the tap before the banner
                    // Box. Tapping the tile therefore opens only the icon picker.
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(horizontal = 14.dp, vertical = 20.dp)
                            .size(76.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.Black.copy(alpha = 0.4f))
                            .border(1.5.dp, BrivotorColors.white, RoundedCornerShape(14.dp))
                            .clickable { iconLauncher.launch("image/*") },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Order matters here. A running upload beats everything, a picked local
                        // image beats the stored URL, and initials show only when neither image
                        // exists.
                        when {
                            isIconLoading -> {
                                CircularProgressIndicator(
                                    color = BrivotorColors.white,
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp
                                )
                            }
                            selectedIconUri != null -> {
                                AsyncImage(
                                    model = selectedIconUri,
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clip(RoundedCornerShape(14.dp))
                                )
                            }
                            !server.iconUrl.isNullOrBlank() -> {
                                AsyncImage(
                                    model = server.iconUrl,
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clip(RoundedCornerShape(14.dp))
                                )
                            }
                            else -> {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(BrivotorColors.bgElevated, RoundedCornerShape(14.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // At most two characters are shown, upper-cased, so "ab"
                                    // becomes "AB". Empty initials leave the tile blank.
                                    Text(
                                        server.initials.take(2).uppercase(),
                                        color = BrivotorColors.white,
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                            }
                        }
                    }

                    // The badge overlaps the tile's lower right corner. The tile spans 14 to 90 dp
                    // from the left and the badge 72 to 94 dp, and the badge sits 6 dp lower
                    // because its bottom padding is 14 dp against the tile's 20.
                    if (hasIcon) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(start = 72.dp, bottom = 14.dp)
                                .size(22.dp)
                                .background(BrivotorColors.bgApp, RoundedCornerShape(11.dp))
                                .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(11.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.PhotoCamera, contentDescription = null, tint = Color.White.copy(alpha = 0.85f), modifier = Modifier.size(12.dp))
                        }
                    }
                }
            }
        }

        // The name is kept untrimmed and sent to updateServer exactly as typed.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Sunucu Adı", color = BrivotorColors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = brivotorFieldColors()
        )

        // The field grows from three to five visible lines, then scrolls inside itself.
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            label = { Text("Sunucu Açıklaması (Primaum Ayrıcalığı)", color = BrivotorColors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold) },
            singleLine = false,
            minLines = 3,
            maxLines = 5,
            modifier = Modifier.fillMaxWidth(),
            colors = brivotorFieldColors()
        )

        // Without the perk, input is refused twice: the field is disabled and onValueChange
        // ignores edits, so the code stays as loaded.
        OutlinedTextField(
            value = inviteCode,
            onValueChange = { text ->
                if (hasVanity) {
                    // Trimming on every keystroke means leading or trailing spaces never stay in
                    // the field; for example, " abc " becomes "abc".
                    inviteCode = text.trim()
                }
            },
            label = { 
                val vanityLabel = "Özel Davet Kodu (sunucu.example/invite/...)"
                Text(if (hasVanity) vanityLabel else "$vanityLabel (Primaum gerektirir)", color = BrivotorColors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold) 
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            enabled = hasVanity,
            colors = brivotorFieldColors()
        )

        // The card receives the filtered active info, which is null when that info belongs to
        // another server.
        ServerSettingsPrimaumCard(server, effectivePrimaum)

        // Loca servers edit a tag instead of discoverability. For those servers the
        // discoverability value keeps its loaded state and is still sent on save.
        if (server.isLoca) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = BrivotorColors.bgSurface,
                border = BorderStroke(1.dp, BrivotorColors.border)
            ) {
                // The section edits the tag text and the chosen icon in the two local states,
                // which save reads.
                LocaTagSettingsContent(locaTagState, state, locaTagIconState)()
            }
        } else {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = BrivotorColors.bgSurface,
                border = BorderStroke(1.dp, BrivotorColors.border)
            ) {
                // The toggle only changes local state; nothing is sent until save.
                DiscoverableSection(
                    isDiscoverable = isDiscoverable,
                    onDiscoverableChanged = { isDiscoverable = it }
                )
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = BrivotorColors.bgSurface,
            border = BorderStroke(1.dp, BrivotorColors.border)
        ) {
            // The approval choice is held locally and sent with the other fields on save.
            RequireApprovalSection(
                requireApproval = requireApproval,
                onRequireApprovalChanged = { requireApproval = it }
            )
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = BrivotorColors.bgSurface,
            border = BorderStroke(1.dp, BrivotorColors.border)
        ) {
            DisableLinkPreviewsSection(
                disableLinkPreviews = disableLinkPreviews,
                onDisableLinkPreviewsChanged = { disableLinkPreviews = it }
            )
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = BrivotorColors.bgSurface,
            border = BorderStroke(1.dp, BrivotorColors.border)
        ) {
            // The section gets both AFK values with their setters and offers only the voice
            // channels filtered above.
            AfkSection(
                afkChannelId = afkChannelId,
                onAfkChannelIdChanged = { afkChannelId = it },
                voiceChannels = voiceChannels,
                afkTimeout = afkTimeout,
                onAfkTimeoutChanged = { afkTimeout = it }
            )
        }

        // One save sends every field at once. iconUrl and bannerUrl are always null because images
        // go through the upload calls above. inviteCode is null without the perk, and the tag
        // fields are null for servers that aren't Loca. The button is disabled and relabelled
        // while state.isBusy is true.
        BrivotorButton(
            text = if (state.isBusy) "Kaydediliyor..." else "Değişiklikleri Kaydet",
            onClick = {
                viewModel.updateServer(
                    name = name,
                    description = description,
                    inviteCode = if (hasVanity) inviteCode.trim() else null,
                    iconUrl = null,
                    bannerUrl = null,
                    locaTag = if (server.isLoca) locaTag.trim() else null,
                    locaTagIconRaw = if (server.isLoca) locaTagIconRaw.trim() else null,
                    isDiscoverable = isDiscoverable,
                    requireApproval = requireApproval,
                    disableLinkPreviews = disableLinkPreviews,
                    afkChannelId = afkChannelId,
                    afkTimeout = afkTimeout
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isBusy,
            icon = Icons.Default.Check,
            primary = true,
            height = 48.dp
        )

        // Only the owner of a non-default server sees the delete button. Admin status does not
        // count here, and a null user hides the button.
        if (!server.isDefault && currentUser != null && server.ownerId == currentUser.id) {
            BrivotorButton(
                text = "Sunucuyu Kalıcı Olarak Sil",
                onClick = { showDeleteConfirm = true },
                modifier = Modifier.fillMaxWidth(),
                danger = true,
                icon = Icons.Default.DeleteForever,
                height = 46.dp
            )
        }
    }

    // The dialog is declared outside the scrolling Column, so it does not depend on the form's
    // scroll position.
    if (showDeleteConfirm) {
        // Confirming calls deleteServer, which takes no server argument, and then closes the
        // dialog. Dismissing by tapping outside or pressing the ghost button only clears the flag.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            containerColor = BrivotorColors.bgApp,
            title = {
                Text(
                    "Sunucuyu Sil",
                    color = BrivotorColors.white,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
            },
            text = {
                Text(
                    "'${server.name}' sunucusunu ve içindeki tüm kanalları kalıcı olarak silmek istediğinize emin misiniz? Bu işlem geri alınamaz.",
                    color = BrivotorColors.textSecondary,
                    fontSize = 14.sp
                )
            },
            confirmButton = {
                BrivotorButton(
                    text = "Sil",
                    onClick = {
                        viewModel.deleteServer()
                        showDeleteConfirm = false
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            },
            dismissButton = {
                BrivotorGhostButton(
                    text = "Vazgeç",
                    onClick = { showDeleteConfirm = false },
                    modifier = Modifier.fillMaxWidth(),
                    height = 48.dp
                )
            },
            modifier = Modifier.border(1.dp, BrivotorColors.border, RoundedCornerShape(16.dp))
        )
    }
}

/*
 * Two Compose tabs for server management: one lists server emojis under an add row, the
 * other edits five AutoMod flags and saves them. Both read AppUiState and keep edits in local
 * remembered state until an action hands them to AppViewModel. For emojis that action is an upload
 * started from a file picker. For AutoMod it is the save button. The emoji name state is shared by
 * the add row and the picker callback, so the upload uses whatever name is typed when the picker
 * returns.
 */

@Composable
internal fun ServerEmojisManageTab(state: AppUiState, model: AppViewModel) {
    // The MutableState holder is kept, not only its delegate, so the add row and the picker
    // callback read and write the same value.
    val newEmojiNameState = remember { mutableStateOf("") }
    var newEmojiName by newEmojiNameState
    // Uploads the picked image under the typed name, then clears the name field.
    val emojiPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), onResult = { uri: Uri? ->
        if (uri != null && newEmojiName.isNotBlank()) {
            // Reached only with a non-null uri and a non-blank name. A cancelled pick or an empty
            // name uploads nothing and leaves the field as typed.
            model.uploadServerEmoji(newEmojiName, uri)
            newEmojiName = ""
        }
    })
    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(16.dp)) {
        item {
            ServerEmojiItemContent(emojiPicker, newEmojiNameState)
        }
        // Each key is "emo_" plus the emoji id, so a row keeps its identity when the list changes
        // order. Duplicate ids would give duplicate keys, which LazyColumn does not accept.
        items(count = state.serverEmojis.size, key = { i -> "emo_" + state.serverEmojis[i].id }) { index ->
            emojiItemContent(state.serverEmojis, model, index)
        }
    }
}

@Composable
internal fun ServerAutoModManageTab(state: AppUiState, model: AppViewModel) {
    // Keyed on state.autoModSettings: when the view model publishes new settings, the local copy
    // resets to them and any unsaved toggles are lost. Otherwise edits survive recomposition.
    val autoModState = remember(state.autoModSettings) { mutableStateOf(state.autoModSettings) }
    var autoModSettings by autoModState
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Sunucu Güvenlik Kalkanları (AutoMod)", color = BrivotorColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        // Each entry pairs a title and subtitle with the current flag and a setter that copies the
        // local settings with one field changed. For example, switching Anti-Spam off sets
        // antiSpam to false and keeps the other four flags.
        val modsList = listOf(
            Triple("Anti-Spam Koruması", "Art arda hızlı mesaj spamını engeller", Pair(autoModSettings.antiSpam) { v: Boolean -> autoModSettings = autoModSettings.copy(antiSpam = v) }),
            Triple("Anti-Raid Kalkanı", "Toplu bot/baskın girişlerini sınırlar", Pair(autoModSettings.antiRaid) { v: Boolean -> autoModSettings = autoModSettings.copy(antiRaid = v) }),
            Triple("Sunucu Davetlerini Engelle", "Diğer sunucu davet linklerini engeller", Pair(autoModSettings.blockInvites) { v: Boolean -> autoModSettings = autoModSettings.copy(blockInvites = v) }),
            Triple("Dış Bağlantıları Engelle", "Sohbette harici URL paylaşımını kapatır", Pair(autoModSettings.blockLinks) { v: Boolean -> autoModSettings = autoModSettings.copy(blockLinks = v) }),
            Triple("Aşırı Büyük Harf (CAPS) Engeli", "Tamamı büyük harfli mesajları filtreler", Pair(autoModSettings.blockCaps) { v: Boolean -> autoModSettings = autoModSettings.copy(blockCaps = v) })
        )
        modsList.forEach { (title, subtitle, toggle) ->
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = BrivotorColors.bgSurface, tonalElevation = 0.dp, border = BorderStroke(1.dp, BrivotorColors.border)) {
                autoModRowContent(toggle, title, subtitle)
            }
        }
        // saveAutoModSettings receives the same state holder the toggles write to, not the view model's
        // published settings.
        BrivotorButton(text = "AutoMod Ayarlarını Kaydet", onClick = { saveAutoModSettings(model, autoModState) }, modifier = Modifier.fillMaxWidth(), icon = Icons.Default.Check, primary = true, height = 48.dp)
    }
}

/** One emoji of the emojis tab: its image, its :name: and a delete button. */
@Composable
private fun LazyItemScope.emojiItemContent(emojis: List<ServerEmojiItem>, model: AppViewModel, index: Int) {
    val emoji = emojis[index]
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        AsyncImage(model = emoji.imageUrl, contentDescription = ":${emoji.name}:", modifier = Modifier.size(32.dp), contentScale = ContentScale.Fit)
        Text(":${emoji.name}:", color = BrivotorColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        IconButton(onClick = remember(model, emoji) { DeleteServerEmojiAction(model, emoji) }) {
            Icon(Icons.Default.Delete, contentDescription = "Emojiyi Sil", tint = BrivotorColors.dnd)
        }
    }
}

/** One AutoMod switch: the title, the line under it and the flag with its setter. */
@Composable
private fun autoModRowContent(toggle: Pair<Boolean, (Boolean) -> Unit>, title: String, subtitle: String) {
    Row(Modifier.fillMaxWidth().toggleable(toggle.first, onValueChange = toggle.second).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = BrivotorColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = BrivotorColors.textSecondary, fontSize = 12.sp)
        }
        Switch(checked = toggle.first, onCheckedChange = null)
    }
}
