/*
 * Renders the settings console for the active server as three tabs: general info and media,
 * channel management, and a list of online users who can be called one to one. Every value is read
 * from AppUiState, and every change goes back through AppViewModel calls: setActiveScreen,
 * deleteServer, updateServerSettings, saveServerAfkSettings, reorderChannelsAndCategories,
 * updateChannelDetails, setDefaultChannel, deleteChannel and startP2PCall. The overview tab copies
 * server fields into local Compose state and sends them back only when Save is pressed. Its
 * LaunchedEffect blocks overwrite those copies whenever the matching state values change. Each tab
 * returns early or navigates away when state.activeServer is null, so a server must be selected
 * first.
 */
package com.brivotor.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.HomeWork
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.VoiceOverOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.ChannelType
import com.brivotor.app.ui.components.StandardScreenTopbar
import com.brivotor.app.ui.components.StandardSectionTitle
import com.brivotor.app.ui.components.StandardTabRow
import com.brivotor.app.ui.components.StandardTopbarActionButton
import com.brivotor.app.ui.theme.BgSecondary
import com.brivotor.app.ui.theme.BgTertiary
import com.brivotor.app.ui.theme.BrandPrimary
import com.brivotor.app.ui.theme.GlassBorder
import com.brivotor.app.ui.theme.NeonGreen
import com.brivotor.app.ui.theme.NeonOrange
import com.brivotor.app.ui.theme.NeonPurple
import com.brivotor.app.ui.theme.NeonRed
import com.brivotor.app.ui.theme.TextDimmed
import com.brivotor.app.ui.theme.TextHeadline
import com.brivotor.app.ui.theme.TextSecondary
import com.brivotor.app.viewmodel.AppScreen
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

/**
 * Top-level entry for the settings screen. It reads the server from state on every recomposition
 * and picks the tab body from a local index. The tab bodies read state.activeServer again
 * themselves, so only state and model are passed down.
 */
@Composable
fun ServerSettingsScreen(
    state: AppUiState,
    model: AppViewModel
) {
    val server = state.activeServer
    // With no active server there is nothing to show, so the screen asks the model to go to HOME
    // and emits no UI for this pass.
    if (server == null) {
        model.setActiveScreen(AppScreen.HOME)
        return
    }

    // rememberSaveable keeps the selected tab index across configuration changes such as rotation.
    // It starts at 0, the overview tab. Its values match the order of the tabs list given to
    // StandardTabRow.
    var activeTab by rememberSaveable { mutableStateOf(0) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgSecondary)
    ) {
        // The title is built from server.name, so a rename only shows here after the model
        // publishes an updated activeServer.
        StandardScreenTopbar(
            title = "${server.name} AYARLARI",
            subtitle = "Varlık yönetimi konsolu",
            onBack = { model.setActiveScreen(AppScreen.HOME) },
            action = {
                if (state.isAdmin) {
                    // The delete action is emitted only when state.isAdmin is true. It passes
                    // server.id straight to deleteServer, with no confirmation step in this code.
                    StandardTopbarActionButton(
                        icon = Icons.Default.Delete,
                        text = "Sunucuyu Sil",
                        tint = NeonRed,
                        onClick = { model.deleteServer(server.id) }
                    )
                }
            }
        )

        // Custom Section Ribbon
        StandardTabRow(
            tabs = listOf("Genel Bilgiler & İdentity", "Kanallar Yönetimi", "Sesli Sohbet Ayarları"),
            selectedIndex = activeTab,
            onTabSelected = { activeTab = it },
            modifier = Modifier.padding(top = 4.dp)
        )

        Box(modifier = Modifier.fillMaxSize()) {
            // The index chooses the body: 0 and 1 go to their own composables, and 2 is built
            // inline below. Any other value renders nothing inside the Box.
            when (activeTab) {
                0 -> ServerOverviewTab(state, model)
                1 -> ServerChannelsManageTab(state, model)
                2 -> {
                    // The voice tab has its own scroll state. Long online-user lists scroll inside
                    // this Column, not the whole screen.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp)
                    ) {
                        StandardSectionTitle(
                            title = "Birebir Ses Oturumları (WebRTC Güvenli Tünel)",
                            trailingIcon = Icons.Default.GraphicEq
                        )

                        Card(
                            colors = CardDefaults.cardColors(containerColor = BgSecondary),
                            border = BorderStroke(1.dp, GlassBorder),
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(
                                modifier = Modifier.padding(20.dp),
                                verticalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                Text(
                                    text = "Lütfen aktarım koptuğunda ya da özel odanıza ulaşmanız gerektiğinde bir üyeyle birebir ses etkinleştirin. Mobil şebekeleri tıkamadan, P2P 1080p stabil paket sesi transfer edilecektir.",
                                    color = TextSecondary,
                                    fontSize = 12.sp
                                )

                                // An empty onlineUsers list shows a single dimmed line instead of
                                // an empty card list.
                                if (state.onlineUsers.isEmpty()) {
                                    Text(text = "Şu anda çevrimiçi başka kullanıcı bulunamıyor.", color = TextDimmed, fontSize = 12.sp)
                                } else {
                                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Each online peer becomes a card with an avatar, the
                                        // username and peer.voiceChannelName. The list is rendered
                                        // in the order state.onlineUsers already has, with no
                                        // sorting or filtering here.
                                        state.onlineUsers.forEach { peer ->
                                            Card(
                                                colors = CardDefaults.cardColors(containerColor = BgTertiary),
                                                border = BorderStroke(1.dp, GlassBorder),
                                                shape = RoundedCornerShape(10.dp),
                                                modifier = Modifier.fillMaxWidth()
                                            ) {
                                                Row(
                                                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                                ) {
                                                    // StandardAvatarView is given only the username, so
                                                    // the avatar comes from the name alone.
                                                    com.brivotor.app.ui.components.StandardAvatarView(
                                                        name = peer.username,
                                                        modifier = Modifier.size(36.dp)
                                                    )
                                                    // weight(1f) lets the name column take the leftover
                                                    // width, which pushes the call button to the right
                                                    // edge of the row.
                                                    Column(modifier = Modifier.weight(1f)) {
                                                        Text(
                                                            text = peer.username,
                                                            color = TextHeadline,
                                                            fontWeight = FontWeight.Bold,
                                                            fontSize = 13.sp
                                                        )
                                                        Text(
                                                            text = "Mevcut Konumu: ${peer.voiceChannelName}",
                                                            color = NeonGreen,
                                                            fontSize = 10.sp
                                                        )
                                                    }
                                                    // Tapping the button passes peer.userId to
                                                    // model.startP2PCall. What the call does after that
                                                    // is up to the view model.
                                                    Button(
                                                        onClick = { model.startP2PCall(peer.userId) },
                                                        colors = ButtonDefaults.buttonColors(containerColor = BrandPrimary, contentColor = Color.White),
                                                        shape = RoundedCornerShape(8.dp),
                                                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                                                    ) {
                                                        Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(14.dp))
                                                        Spacer(modifier = Modifier.width(4.dp))
                                                        Text(text = "Ara", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Form for the server's general fields, media, local fields and AFK settings. Every field is a
 * local mutable copy seeded from state.activeServer. Nothing is sent until the Save button calls
 * saveServerAfkSettings and updateServerSettings. Edit rights come from three flags worked out
 * below: isAdmin, isOwner and isPrimary.
 */
@Composable
fun ServerOverviewTab(
    state: AppUiState,
    model: AppViewModel
) {
    // Returns without drawing anything when no server is active. The parent screen already
    // navigates away in that case.
    val server = state.activeServer ?: return
    // The context is captured so the picker callbacks can ask the content resolver for the MIME
    // type of the chosen file.
    val context = androidx.compose.ui.platform.LocalContext.current
    val isAdmin = state.isAdmin
    // isPrimary is true only when the user exists, has a type, and isPrimaum() returns true. A
    // null user or null type gives false.
    val isPrimary = state.user?.type?.isPrimaum() == true

    // These remember calls have no keys, so they are seeded only on the first composition. Later
    // server updates reach them only through the LaunchedEffect below.
    var name by remember { mutableStateOf(server.name) }
    var description by remember { mutableStateOf(server.description) }
    var isPublic by remember { mutableStateOf(server.isPublic) }
    var allowInvites by remember { mutableStateOf(server.allowInvites) }
    var notifyMembers by remember { mutableStateOf(server.notifyMembers) }

    var localName by remember { mutableStateOf(server.localName) }
    var localTag by remember { mutableStateOf(server.localTag) }
    var welcomeMessage by remember { mutableStateOf(server.welcomeMessage) }

    // -1 stands for no AFK channel when the state holds null. Any value of zero or less is shown
    // as disabled and saved as null.
    var afkChannelId by remember { mutableIntStateOf(state.serverAfkChannelId ?: -1) }
    var afkTimeout by remember { mutableIntStateOf(state.serverAfkTimeout) }

    // When there is no user, -1 is compared with the owner id. A real id never matches it, so
    // isOwner is false.
    val isOwner = state.activeServerOwnerId == (state.user?.id ?: -1)

    // Server Media Specific Uris
    var iconUri by remember { mutableStateOf<Uri?>(if (!server.iconUrl.isNullOrBlank()) Uri.parse(server.iconUrl) else null) }
    // Icon and banner previews start from the stored URLs. A null or blank URL gives a null Uri,
    // which hides that preview. Picking a file replaces the Uri with a local content Uri.
    var bannerUri by remember { mutableStateOf<Uri?>(if (!server.bannerUrl.isNullOrBlank()) Uri.parse(server.bannerUrl) else null) }
    var hasAnimatedIcon by remember { mutableStateOf(server.hasAnimatedIcon) }
    var hasAnimatedBanner by remember { mutableStateOf(server.hasAnimatedBanner) }

    // GetContent returns null when the user backs out of the picker. In that case the current icon
    // is kept.
    val iconLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A null MIME type becomes an empty string. It then contains no "gif", so the file
            // passes the check as a still image.
            val mime = context.contentResolver.getType(uri) ?: ""
            // The GIF check is a substring match on the MIME type, so image/gif is caught.
            // Non-primary users get an error toast, and the selection is dropped.
            if (mime.contains("gif", ignoreCase = true) && !isPrimary) {
                model.showToast("Sunucuda hareketli (GIF) simge kullanabilmek için Primaum Seviye 1 (50 gerçek üye) gerekir.", true)
            } else {
                iconUri = uri
                // Any newly picked icon, GIF or not, resets hasAnimatedIcon to false. Save sends
                // that flag along with the new Uri.
                hasAnimatedIcon = false
            }
        }
    }

    // Same flow as the icon picker, but it writes bannerUri and hasAnimatedBanner.
    val bannerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val mime = context.contentResolver.getType(uri) ?: ""
            if (mime.contains("gif", ignoreCase = true) && !isPrimary) {
                model.showToast("Sunucuda hareketli (GIF) banner kullanabilmek için Primaum Seviye 1 (50 gerçek üye) gerekir.", true)
            } else {
                bannerUri = uri
                hasAnimatedBanner = false
            }
        }
    }

    // Refresh model parameters when activeServer prop flow changes
    LaunchedEffect(state.activeServer) {
        // This effect is keyed on state.activeServer, so it runs on first composition and again
        // whenever the model publishes a different server value. When that happens, every local
        // field, including unsaved edits, is overwritten with the new values. This is what resyncs
        // the unkeyed remember values above.
        state.activeServer?.let { updated ->
            name = updated.name
            description = updated.description
            isPublic = updated.isPublic
            allowInvites = updated.allowInvites
            notifyMembers = updated.notifyMembers
            localName = updated.localName
            localTag = updated.localTag
            welcomeMessage = updated.welcomeMessage
            hasAnimatedIcon = updated.hasAnimatedIcon
            hasAnimatedBanner = updated.hasAnimatedBanner
            // The Uri is re-derived from the URL with the same blank-to-null rule used for the
            // initial value. A locally picked file is therefore replaced by the server's stored
            // URL.
            iconUri = if (!updated.iconUrl.isNullOrBlank()) Uri.parse(updated.iconUrl) else null
            bannerUri = if (!updated.bannerUrl.isNullOrBlank()) Uri.parse(updated.bannerUrl) else null
        }
    }

    // The AFK copies resync separately, keyed on the two AFK values. A null channel id leaves the
    // local value as it is, so -1 is not restored here.
    LaunchedEffect(state.serverAfkChannelId, state.serverAfkTimeout) {
        state.serverAfkChannelId?.let { afkChannelId = it }
        state.serverAfkTimeout?.let { afkTimeout = it }
    }

    // The whole form sits in one scrolling column. Sections that depend on permissions are added
    // or left out, never just disabled.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        Text(
            text = "Sunucu Görünümü ve Genel Konfigürasyon",
            color = TextHeadline,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )

        // Server Icon & Banner Buttons (Only for Admins)
        if (isAdmin) {
            // The media pickers and previews appear only for admins. Non-admins never see the
            // current icon or banner in this form.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = "Sunucu Medya Diziliminde Özellikler",
                    color = NeonOrange,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Button(
                        onClick = { iconLauncher.launch("image/*") },
                        colors = ButtonDefaults.buttonColors(containerColor = BgTertiary, contentColor = Color.White),
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                        border = BorderStroke(1.dp, GlassBorder)
                    ) {
                        Text(text = "Simge (Icon) Seçimi", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    Button(
                        onClick = { bannerLauncher.launch("image/*") },
                        colors = ButtonDefaults.buttonColors(containerColor = BgTertiary, contentColor = Color.White),
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                        border = BorderStroke(1.dp, GlassBorder)
                    ) {
                        Text(text = "Geniş Banner Seçimi", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // The preview row is emitted only when at least one Uri exists. Each card then
                // checks its own Uri separately.
                if (iconUri != null || bannerUri != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        if (iconUri != null) {
                            Card(
                                colors = CardDefaults.cardColors(containerColor = BgSecondary),
                                border = BorderStroke(1.dp, GlassBorder),
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                // Coil's AsyncImage loads the Uri, which can be a remote URL or a
                                // local content Uri. Crop fills the 64 dp square and may cut off
                                // the edges.
                                AsyncImage(
                                    model = iconUri,
                                    contentDescription = "Sunucu Icon Preview",
                                    modifier = Modifier.size(64.dp).padding(2.dp).clip(RoundedCornerShape(6.dp)),
                                    contentScale = ContentScale.Crop
                                )
                            }
                        }
                        if (bannerUri != null) {
                            // The banner preview is fixed at 120 by 64 dp and cropped, so it shows
                            // roughly the wide aspect of a banner.
                            Card(
                                colors = CardDefaults.cardColors(containerColor = BgSecondary),
                                border = BorderStroke(1.dp, GlassBorder),
                                shape = RoundedCornerShape(8.dp),
                                modifier = Modifier.height(64.dp).width(120.dp)
                            ) {
                                AsyncImage(
                                    model = bannerUri,
                                    contentDescription = "Sunucu Banner Preview",
                                    modifier = Modifier.fillMaxSize().padding(2.dp).clip(RoundedCornerShape(6.dp)),
                                    contentScale = ContentScale.Crop
                                )
                            }
                        }
                    }
                }
            }
            HorizontalDivider(color = GlassBorder)
        }

        // Form Fields
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The admin check is made twice: readOnly blocks typing in the field, and
            // onValueChange also ignores changes from non-admins.
            OutlinedTextField(
                value = name,
                onValueChange = { if (isAdmin) name = it },
                label = { Text(text = "Sunucu Adı", fontSize = 11.sp) },
                singleLine = true,
                readOnly = !isAdmin,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 12.sp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = BrandPrimary,
                    unfocusedBorderColor = GlassBorder,
                    focusedLabelColor = BrandPrimary,
                    unfocusedLabelColor = TextSecondary
                ),
                leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null, tint = TextSecondary, modifier = Modifier.size(16.dp)) }
            )

            // The description field allows several lines inside a fixed 80 dp height.
            OutlinedTextField(
                value = description,
                onValueChange = { if (isAdmin) description = it },
                label = { Text(text = "Sunucu Tanımı (Açıklama)", fontSize = 11.sp) },
                singleLine = false,
                readOnly = !isAdmin,
                modifier = Modifier.fillMaxWidth().height(80.dp),
                shape = RoundedCornerShape(8.dp),
                textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 12.sp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = BrandPrimary,
                    unfocusedBorderColor = GlassBorder,
                    focusedLabelColor = BrandPrimary,
                    unfocusedLabelColor = TextSecondary
                ),
                leadingIcon = { Icon(Icons.Default.Description, contentDescription = null, tint = TextSecondary, modifier = Modifier.size(16.dp)) }
            )
        }

        HorizontalDivider(color = GlassBorder)
        Text(
            text = "Sunucu Durum Genel Özellikleri",
            color = TextSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )

        // Permission Ribbon
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Public Toggle
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(BgTertiary.copy(alpha = 0.3f)).padding(10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The left side of each toggle row groups an icon with a title and subtitle.
                // SpaceBetween pushes the Switch to the far right.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Public, contentDescription = null, tint = NeonGreen, modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        Text(text = "Açık Sunucu (Arama Listesinde Görünür)", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text(text = "Diğer kullanıcılar Arama motorumuzdan bulabilir.", color = TextDimmed, fontSize = 9.sp)
                    }
                }
                // The Switch is disabled for non-admins, and the callback also checks isAdmin.
                // isPublic is held locally until Save.
                androidx.compose.material3.Switch(
                    checked = isPublic,
                    onCheckedChange = { if (isAdmin) isPublic = it },
                    enabled = isAdmin,
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = NeonGreen)
                )
            }

            // Invites Toggle
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(BgTertiary.copy(alpha = 0.3f)).padding(10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.MailOutline, contentDescription = null, tint = NeonPurple, modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        Text(text = "Sahte Davet Linklerine Gerekli", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text(text = "Davet gönderilebilme seviyesine izin verir.", color = TextDimmed, fontSize = 9.sp)
                    }
                }
                // Same pattern as the public toggle, bound to allowInvites. notifyMembers has no
                // control on this form and is sent back as loaded.
                androidx.compose.material3.Switch(
                    checked = allowInvites,
                    onCheckedChange = { if (isAdmin) allowInvites = it },
                    enabled = isAdmin,
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = NeonPurple)
                )
            }
        }

        HorizontalDivider(color = GlassBorder)
        Text(
            text = "Primaum+ Yerel Aile Ağı Sistemi Parametreleri",
            color = BrandPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Yalnızca Lokal Aile (LOKAL) Hesapları tarafından düzenlenebilen alanlar:",
            color = TextDimmed,
            fontSize = 10.sp,
            fontStyle = FontStyle.Italic
        )

        // The local fields can be edited only when isOwner is true and server.isLoca() returns
        // true. Otherwise readOnly is set and the callback ignores input. All three local fields
        // use this same check.
        OutlinedTextField(
            value = localName,
            onValueChange = { if (isOwner && server.isLoca()) localName = it },
            label = { Text(text = "Lokal Ağ Geçidi Adı", fontSize = 11.sp) },
            singleLine = true,
            readOnly = !isOwner || !server.isLoca(),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 12.sp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = BrandPrimary,
                unfocusedBorderColor = GlassBorder,
                focusedLabelColor = BrandPrimary,
                unfocusedLabelColor = TextSecondary
            ),
            leadingIcon = { Icon(Icons.Default.HomeWork, contentDescription = null, tint = TextSecondary, modifier = Modifier.size(16.dp)) }
        )

        // localTag follows the same owner and isLoca() check as localName. On save it is sent only
        // when isLoca() is true.
        OutlinedTextField(
            value = localTag,
            onValueChange = { if (isOwner && server.isLoca()) localTag = it },
            label = { Text(text = "Kürsü Takısı (Tag Etiketi)", fontSize = 11.sp) },
            singleLine = true,
            readOnly = !isOwner || !server.isLoca(),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 12.sp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = BrandPrimary,
                unfocusedBorderColor = GlassBorder,
                focusedLabelColor = BrandPrimary,
                unfocusedLabelColor = TextSecondary
            ),
            leadingIcon = { Icon(Icons.Default.Tag, contentDescription = null, tint = TextSecondary, modifier = Modifier.size(16.dp)) }
        )

        // welcomeMessage can be edited under the owner and isLoca() check. On save it is sent only
        // when isPrimary is true, and null is passed otherwise.
        OutlinedTextField(
            value = welcomeMessage,
            onValueChange = { if (isOwner && server.isLoca()) welcomeMessage = it },
            label = { Text(text = "Özelleştirilmiş Karşılama Notu", fontSize = 11.sp) },
            singleLine = false,
            readOnly = !isOwner || !server.isLoca(),
            modifier = Modifier.fillMaxWidth().height(80.dp),
            shape = RoundedCornerShape(8.dp),
            textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 12.sp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = BrandPrimary,
                unfocusedBorderColor = GlassBorder,
                focusedLabelColor = BrandPrimary,
                unfocusedLabelColor = TextSecondary
            ),
            leadingIcon = { Icon(Icons.Default.Notifications, contentDescription = null, tint = TextSecondary, modifier = Modifier.size(16.dp)) }
        )

        // The AFK section is emitted only for admins. Its dropdown state is therefore created only
        // while the user is an admin.
        if (isAdmin) {
            HorizontalDivider(color = GlassBorder)
            Text(
                text = "Sunucu Sessiz (AFK) Kanalı Ayarları",
                color = NeonOrange,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Üyeler boşta geçirdiği durumlarda otomatik olarak taşınacakları sessiz kanalı belirleyin:",
                color = TextDimmed,
                fontSize = 10.sp,
                fontStyle = FontStyle.Italic
            )

            // afkCatExpanded is remembered inside the isAdmin branch. If that branch leaves
            // composition, the flag is reset the next time it is shown.
            var afkCatExpanded by remember { mutableStateOf(false) }
            // Keeps only categories with at least one VOICE channel. The dropdown then lists just
            // their voice channels, so channels outside state.categories can't be chosen here.
            val unassignedCategory = state.categories.filter { it.channels.any { ch -> ch.type == ChannelType.VOICE } }
            // The selected channel is looked up in state.channels by id, which can differ from the
            // categories list used for the menu.
            val selectedAfkChannel = state.channels.find { it.id == afkChannelId }

            Box(modifier = Modifier.fillMaxWidth()) {
                // The label is worked out in this order: an id of zero or less shows the disabled
                // text, then the matched channel name, and otherwise a placeholder built from the
                // id, for example id 42 with no match gives "#ses-odasi-42".
                OutlinedTextField(
                    value = if (afkChannelId <= 0) "Kapalı (Sessiz Kanal İstemiyorum)" else selectedAfkChannel?.name ?: "#ses-odasi-$afkChannelId",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text(text = "Sessiz Kanal Hedefi", fontSize = 11.sp) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { afkCatExpanded = true },
                    shape = RoundedCornerShape(8.dp),
                    textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 12.sp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = BrandPrimary,
                        unfocusedBorderColor = GlassBorder,
                        focusedLabelColor = BrandPrimary,
                        unfocusedLabelColor = TextSecondary
                    ),
                    trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = Color.White) },
                    leadingIcon = { Icon(Icons.Default.VoiceOverOff, contentDescription = null, tint = TextSecondary, modifier = Modifier.size(16.dp)) }
                )
                // Overlay parent click area
                Box(modifier = Modifier.matchParentSize().clickable { if(isAdmin) afkCatExpanded = true })

                // The overlay Box comes after the text field, so it sits on top and receives taps.
                // The read-only field can't take focus, and any tap opens this menu.
                DropdownMenu(
                    expanded = afkCatExpanded,
                    onDismissRequest = { afkCatExpanded = false },
                    modifier = Modifier.background(BgTertiary).width(260.dp)
                ) {
                    // Option: Closed
                    DropdownMenuItem(
                        text = { Text(text = "Sessiz Kanal Kapalı (Hiçbiri)", color = Color.White, fontSize = 11.sp) },
                        onClick = {
                            afkChannelId = -1
                            afkCatExpanded = false
                        }
                    )

                    // Items are listed by category in state order. The same channel would appear
                    // twice only if it were in two categories.
                    unassignedCategory.forEach { cat ->
                        cat.channels.filter { it.type == ChannelType.VOICE }.forEach { vChan ->
                            DropdownMenuItem(
                                text = { Text(text = "- ${vChan.name}", color = Color.White, fontSize = 11.sp) },
                                onClick = {
                                    afkChannelId = vChan.id
                                    afkCatExpanded = false
                                }
                            )
                        }
                    }
                }
            }

            // A separate expanded flag for the timeout menu, so both menus can't share one open
            // state.
            var timeoutExpanded by remember { mutableStateOf(false) }
            Box(modifier = Modifier.fillMaxWidth()) {
                // The label splits the seconds with integer division, for example 300 gives "300
                // Saniye (5 Dakika)". A stored 90 would show 1 minute.
                OutlinedTextField(
                    value = "$afkTimeout Saniye (${afkTimeout / 60} Dakika)",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text(text = "Sessiz Kalırsa Otomasyon Zaman Aşımı", fontSize = 11.sp) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { if (isAdmin) timeoutExpanded = true },
                    shape = RoundedCornerShape(8.dp),
                    textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 12.sp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = BrandPrimary,
                        unfocusedBorderColor = GlassBorder,
                        focusedLabelColor = BrandPrimary,
                        unfocusedLabelColor = TextSecondary
                    ),
                    trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = Color.White) },
                    leadingIcon = { Icon(Icons.Default.Timer, contentDescription = null, tint = TextSecondary, modifier = Modifier.size(16.dp)) }
                )
                // Same overlay technique as the AFK channel field, so taps on the read-only field
                // open the timeout menu.
                Box(modifier = Modifier.matchParentSize().clickable { if(isAdmin) timeoutExpanded = true })

                DropdownMenu(
                    expanded = timeoutExpanded,
                    onDismissRequest = { timeoutExpanded = false },
                    modifier = Modifier.background(BgTertiary)
                ) {
                    // The fixed choices are in seconds: 60, 180, 300, 600, 1800 and 3600, which
                    // show as 1 to 60 minutes. The lambda parameter holds seconds despite its
                    // name.
                    listOf(60, 180, 300, 600, 1800, 3600).forEach { mins ->
                        DropdownMenuItem(
                            text = { Text(text = "$mins Saniye (${mins / 60} Dakika)", color = Color.White, fontSize = 11.sp) },
                            onClick = {
                                afkTimeout = mins
                                timeoutExpanded = false
                            }
                        )
                    }
                }
            }
        }

        // Save Action
        if (isAdmin) {
            // Save sends two requests. The AFK request goes first and only when either AFK value
            // differs from state. For example, a local -1 against a null state id counts as
            // different, so null is sent. updateServerSettings is called every time.
            Button(
                onClick = {
                    if (afkChannelId != state.serverAfkChannelId || afkTimeout != state.serverAfkTimeout) {
                        // The -1 sentinel, or any value of zero or less, becomes null here, so the
                        // view model never receives a non-positive channel id.
                        model.saveServerAfkSettings(if (afkChannelId > 0) afkChannelId else null, afkTimeout)
                    }
                    model.updateServerSettings(
                        name = name,
                        description = description,
                        isPublic = isPublic,
                        allowInvites = allowInvites,
                        notifyMembers = notifyMembers,
                        localName = if (server.isLoca()) localName else null,
                        localTag = if (server.isLoca()) localTag else null,
                        welcomeMessage = if (isPrimary) welcomeMessage else null,
                        newIconUri = iconUri,
                        newBannerUri = bannerUri,
                        hasAnimatedIcon = hasAnimatedIcon,
                        hasAnimatedBanner = hasAnimatedBanner
                    )
                },
                colors = ButtonDefaults.buttonColors(containerColor = NeonPurple, contentColor = Color.White),
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(12.dp)
            ) {
                Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = "Değişiklikleri Serverlara Yansıt", fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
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
    // A non-null pair means the edit sheet is showing. It holds the channel and the index reported
    // by the organizer, and null closes the sheet.
    var editingChannelWithIndex by remember { mutableStateOf<Pair<ChannelModel, Int>?>(null) }
    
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
        { ch: com.brivotor.app.model.ChannelModel, index: Int ->
            editingChannelWithIndex = Pair(ch, index)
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
    
    // Destructuring gives the channel and its index. The sheet gets the current categories and
    // roles on each recomposition.
    editingChannelWithIndex?.let { (ch, index) ->
        val chCats = state.categories
        val chRoles = state.serverRoles
        
        // The dismiss lambda clears the pair, and that removes the sheet from composition on the
        // next pass.
        val onDismissRequest = remember {
            { editingChannelWithIndex = null }
        }
        
        // Keyed on ch as well as model, so switching to another channel rebuilds the lambda.
        // Otherwise it would keep sending the earlier channel's ch.id. All sheet fields are passed
        // in order to updateChannelDetails.
        val onSaveRequest = remember(model, ch) {
            { name: String, topic: String, limit: Int?, slowmode: Int, maxVol: Int, nsfw: Boolean, locked: Boolean, allowedIds: List<Int>, baseOv: Map<com.brivotor.app.model.PermBitmask, Boolean>, roleOv: Map<Int, Map<com.brivotor.app.model.PermBitmask, Boolean>> ->
                model.updateChannelDetails(ch.id, name, topic, limit, slowmode, maxVol, nsfw, locked, allowedIds, baseOv, roleOv)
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
        // editingChannelWithIndex.
        val onDeleteRequest = remember(model, ch) {
            {
                model.deleteChannel(ch.id)
            }
        }

        // currentIndex is the position the organizer reported when editing began. It is not
        // recomputed if the lists change while the sheet is open.
        com.brivotor.app.ui.components.ChannelEditAndPermissionsSheet(
            channel = ch,
            categories = chCats,
            serverRoles = chRoles,
            currentIndex = index,
            onDismiss = onDismissRequest,
            onSave = onSaveRequest,
            onSetDefault = onSetDefaultRequest,
            onDelete = onDeleteRequest
        )
    }
}
