/*
 * Renders a channel editor with two tabs, general settings and detailed permissions, and turns the
 * edited values into a single onSave call. Every editable value lives in Compose state objects
 * passed in by the caller, so the composable body only reads and writes them, and the values
 * survive recompositions and tab switches. The general tab edits the name, topic, category,
 * slowmode or user limit, NSFW and private mode. The permissions tab edits either the @everyone
 * overrides in baseOverrides or tri-state per-role overrides in roleOverridesState, stored under
 * "roleId:permKey" keys. The save button runs saveChanges, which groups the role overrides by role
 * id, grants view access to the private-channel roles, clamps the numbers, calls onSave and then
 * onDismiss.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.ChannelCategory
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.RoleModel
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorSegmentChip
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.ui.theme.parseHexColor

/**
 * Content of the channel edit and per-channel permissions sheet (general settings and detailed permissions tabs).
 */
internal class ChannelEditAndPermissionsSheetContent(
    private val onDismiss: () -> Unit,
    private val isVoice: Boolean,
    private val channel: ChannelModel,
    private val tab: MutableIntState,
    private val name: MutableState<String>,
    private val topic: MutableState<String>,
    private val categories: List<ChannelCategory>,
    private val relevantSpecs: List<ChannelPermSpec>,
    private val customRoles: List<RoleModel>,
    private val selectedCategoryId: MutableState<Int?>,
    private val slowmodeText: MutableState<String>,
    private val userLimitText: MutableState<String>,
    private val isNsfw: MutableState<Boolean>,
    private val isPrivate: MutableState<Boolean>,
    private val baseOverrides: SnapshotStateMap<String, Boolean>,
    private val allowedRoleIds: SnapshotStateList<Int>,
    private val onSetDefault: (() -> Unit)?,
    private val onDelete: (() -> Unit)?,
    private val confirmDelete: MutableState<Boolean>,
    // Per-role permission overrides and the selected role
    private val selectedPermRoleId: MutableIntState,
    private val roleOverridesState: SnapshotStateMap<String, Boolean>,
    private val onSave: (String, String, Int?, Int, Int, Boolean, Boolean, List<Int>, Map<String, Boolean>, Map<Int, Map<String, Boolean>>) -> Unit,
) {

    /**
     * Builds the save payload from the current state and hands it to onSave, then closes the
     * sheet; it writes only to local maps, so none of the shared state objects is changed here.
     */
    private fun saveChanges() {
        // Group the overrides keyed "roleId:permission" by role id
        val rolesMap = mutableMapOf<Int, MutableMap<String, Boolean>>()
        // Example: entries "7:send_messages"=false and "7:view_channel"=true end up as rolesMap[7]
        // = {send_messages=false, view_channel=true}; an entry whose text before the first colon
        // is not an integer is dropped.
        roleOverridesState.forEach { (compoundKey, overrideValue) ->
            val roleId = compoundKey.substringBefore(':').toIntOrNull()
            if (roleId != null) {
                // substringAfter takes everything after the first colon, so the permission key is
                // kept whole even if it contains further colons.
                val permKey = compoundKey.substringAfter(':')
                // getOrPut creates each role's inner map once, so several overrides for the same
                // role merge into one map.
                rolesMap.getOrPut(roleId) { mutableMapOf() }[permKey] = overrideValue
            }
        }

        // In a private channel, give the selected roles VIEW_CHANNEL unless explicitly set
        if (isPrivate.value) {
            // Runs after the explicit overrides are grouped, so a role explicitly set to deny
            // view_channel in the permissions tab keeps that deny and only roles with no
            // view_channel entry get true. Example: allowedRoleIds [3, 5] with
            // "5:view_channel"=false yields 3 → {view_channel=true} and 5 → {view_channel=false}.
            allowedRoleIds.forEach { roleId ->
                val rolePerms = rolesMap.getOrPut(roleId) { mutableMapOf() }
                // containsKey rather than a value check, so an explicit false is respected and an
                // explicit true is left unchanged.
                if (!rolePerms.containsKey("view_channel")) {
                    rolePerms["view_channel"] = true
                }
            }
        }

        // Works on a copy so that forcing is_private and view_channel below does not write into
        // the baseOverrides map the @everyone tab displays.
        val everyoneOverrides = baseOverrides.toMutableMap<String, Boolean>()
        // is_private is sent inside the @everyone map on every save, as true or false, in addition
        // to the separate boolean argument.
        everyoneOverrides["is_private"] = isPrivate.value
        if (isPrivate.value) {
            // Applied to the copy after any user choice, so in a private channel @everyone's
            // view_channel is always false in the payload even if baseOverrides holds true.
            everyoneOverrides["view_channel"] = false // Deny by default
        }

        // Arguments in order: trimmed name, trimmed topic, category id or null, slowmode seconds,
        // user limit, private flag, NSFW flag, allowed role ids, @everyone overrides, per-role
        // overrides. Worked numbers: slowmode text "99999" becomes 21600, empty text becomes 0,
        // and user limit "75" stays 75. NSFW is sent as false for a rules channel regardless of
        // the switch, and the role list is empty whenever the channel is not private.
        onSave(
            name.value.trim(),
            topic.value.trim(),
            selectedCategoryId.value,
            (slowmodeText.value.toIntOrNull() ?: 0).coerceIn(0, 21600),
            (userLimitText.value.toIntOrNull() ?: 0).coerceIn(0, 99),
            isPrivate.value,
            channel.type != "rules" && isNsfw.value,
            if (isPrivate.value) allowedRoleIds.toList() else emptyList(),
            everyoneOverrides,
            rolesMap
        )
        // The sheet closes as soon as onSave returns, without checking any result from it.
        onDismiss()
    }

    /**
     * Draws the whole sheet from the shared state on every recomposition; the header and bottom
     * buttons stay fixed while only the middle column scrolls.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // fillMaxHeight(0.88f) caps the sheet at 88% of the available height, and imePadding lifts
        // the content above the soft keyboard so the text fields stay reachable.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .background(BrivotorColors.bgApp)
                .imePadding()
        ) {
            // Header
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the title block take the remaining width, so a long channel name
                // ellipsizes instead of pushing the close button off the row.
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Voice is checked first, so a voice channel gets the waveform icon whatever
                    // its type string says; any unlisted type falls back to the tag icon.
                    val icon = when {
                        isVoice -> Icons.Filled.GraphicEq
                        channel.type == "forum" -> Icons.Filled.Forum
                        channel.type == "rules" -> Icons.Filled.Gavel
                        channel.type == "announcement" -> Icons.Filled.Campaign
                        else -> Icons.Filled.Tag
                    }
                    Icon(
                        icon,
                        null,
                        Modifier.size(20.dp),
                        tint = BrivotorColors.textPrimary
                    )
                    Column {
                        Text(
                            channel.name,
                            color = BrivotorColors.textPrimary,
                            fontSize = 16.5.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            "Kanal Ayarları & Detaylı İzinler",
                            color = BrivotorColors.textSecondary,
                            fontSize = 11.5.sp
                        )
                    }
                }
                // Closing from the header only calls onDismiss; nothing is saved, and the edited
                // values stay in the caller's state objects.
                IconButton({ onDismiss() }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Filled.Close, null)
                }
            }

            // Tab selection
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Tab index 0 is general settings and 1 is permissions; the content block below
                // treats every value other than 0 as the permissions tab.
                BrivotorSegmentChip(
                    "Genel Ayarlar",
                    tab.intValue == 0,
                    { tab.intValue = 0 },
                    Modifier.weight(1f)
                )
                BrivotorSegmentChip(
                    "Detaylı İzinler",
                    tab.intValue == 1,
                    { tab.intValue = 1 },
                    Modifier.weight(1f)
                )
            }
            HorizontalDivider(color = BrivotorColors.border)

            // Scrollable content
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Only the current tab's controls are composed, but the values they edit live in
                // the passed-in state, so switching tabs loses no edits.
                if (tab.intValue == 0) {
                    // --- TAB 0: GENERAL SETTINGS ---
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = { Text("Kanal Adı") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        colors = brivotorFieldColors()
                    )
                    // Voice channels hide the topic field, yet saveChanges still sends whatever
                    // topic holds, trimmed.
                    if (!isVoice) {
                        OutlinedTextField(
                            value = topic.value,
                            onValueChange = { topic.value = it },
                            label = { Text("Açıklama / Konu") },
                            modifier = Modifier.fillMaxWidth(),
                            maxLines = 3,
                            minLines = 2,
                            colors = brivotorFieldColors()
                        )
                    }

                    // The category picker is skipped entirely when there are no categories, which
                    // leaves selectedCategoryId unchanged.
                    if (categories.isNotEmpty()) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                "KATEGORİ",
                                color = BrivotorColors.textMuted,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                            Row(
                                modifier = Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // A null id means "no category"; at most one chip is highlighted,
                                // because each chip compares against the single selectedCategoryId
                                // value.
                                BrivotorSegmentChip(
                                    "Kategorisiz",
                                    selectedCategoryId.value == null,
                                    { selectedCategoryId.value = null })
                                categories.forEach { cat ->
                                    BrivotorSegmentChip(
                                        cat.name,
                                        selectedCategoryId.value == cat.id,
                                        { selectedCategoryId.value = cat.id })
                                }
                            }
                        }
                    }

                    // Text channels show slowmode and voice channels show the user limit, but
                    // saveChanges parses and sends both values either way.
                    if (!isVoice) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                "YAVAŞ MOD (SANİYE)",
                                color = BrivotorColors.textMuted,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                            // Parsed the same way saveChanges parses it, so empty or non-numeric
                            // text highlights the 0 ("Kapalı") chip.
                            val slowmodeSeconds = slowmodeText.value.toIntOrNull() ?: 0
                            Row(
                                modifier = Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each preset writes its seconds as text; for example, "1dk"
                                // writes "60". A custom value such as 45 highlights no chip.
                                listOf(0 to "Kapalı", 5 to "5sn", 10 to "10sn", 30 to "30sn", 60 to "1dk", 300 to "5dk").forEach { (sec, label) ->
                                    BrivotorSegmentChip(
                                        label,
                                        slowmodeSeconds == sec,
                                        { slowmodeText.value = sec.toString() })
                                }
                            }
                            // Only digits are kept, up to five, so the text is at most 99999 and
                            // toIntOrNull cannot overflow; saveChanges then clamps the value to
                            // 21600.
                            OutlinedTextField(
                                value = slowmodeText.value,
                                onValueChange = { slowmodeText.value = it.filter { c -> c.isDigit() }.take(5) },
                                label = { Text("Özel Süre (saniye)") },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                colors = brivotorFieldColors()
                            )
                        }
                    } else {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                "KULLANICI LİMİTİ (0 = SINIRSIZ)",
                                color = BrivotorColors.textMuted,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                            // Same parsing as saveChanges, so empty text highlights the 0
                            // ("Sınırsız") chip.
                            val userLimit = userLimitText.value.toIntOrNull() ?: 0
                            Row(
                                modifier = Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Presets write their number as text; for example, "25 Kişi"
                                // writes "25". A custom value such as 12 highlights no chip.
                                listOf(0 to "Sınırsız", 2 to "2 Kişi", 5 to "5 Kişi", 10 to "10 Kişi", 25 to "25 Kişi", 50 to "50 Kişi").forEach { (lim, label) ->
                                    BrivotorSegmentChip(
                                        label,
                                        userLimit == lim,
                                        { userLimitText.value = lim.toString() })
                                }
                            }
                            // At most two digits, which keeps the value within 0..99, the same
                            // range saveChanges clamps to.
                            OutlinedTextField(
                                value = userLimitText.value,
                                onValueChange = { userLimitText.value = it.filter { c -> c.isDigit() }.take(2) },
                                label = { Text("Özel Limit (0=Sınırsız)") },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                colors = brivotorFieldColors()
                            )
                        }
                    }

                    // NSFW adult mode choice
                    if (channel.type != "rules") {
                        // Shown only for non-rules channels, which matches saveChanges sending
                        // NSFW as false for rules channels.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = BrivotorColors.bgHover,
                            border = androidx.compose.foundation.BorderStroke(1.dp, BrivotorColors.border),
                            tonalElevation = 0.dp
                        ) {
                            Row(
                                Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text("NSFW Moduna Geç", color = BrivotorColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                                    Text("18 yaş altı üyeler kanalı gizler ve erişemez.", color = BrivotorColors.textSecondary, fontSize = 11.sp)
                                }
                                Spacer(Modifier.width(12.dp))
                                CompositionLocalProvider(LocalContentColor provides BrivotorColors.textMuted) {
                                    Switch(checked = isNsfw.value, onCheckedChange = { isNsfw.value = it })
                                }
                            }
                        }
                    }

                    // Private channel switch and the roles that can see the channel
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = BrivotorColors.bgHover,
                        border = androidx.compose.foundation.BorderStroke(1.dp, BrivotorColors.border),
                        tonalElevation = 0.dp
                    ) {
                        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("Özel Kanal Modunu Aç", color = BrivotorColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                                    Text("Kanalı özelleştirmek ve sadece belirli kişilere görünür yapmak için eklenir.", color = BrivotorColors.textSecondary, fontSize = 11.sp)
                                }
                                Spacer(Modifier.width(12.dp))
                                CompositionLocalProvider(LocalContentColor provides BrivotorColors.textMuted) {
                                    // The private switch also edits baseOverrides at once, so
                                    // while private mode is on the @everyone tab shows
                                    // view_channel as denied.
                                    Switch(
                                        checked = isPrivate.value,
                                        onCheckedChange = { newValue ->
                                            isPrivate.value = newValue
                                            if (newValue) {
                                                // Deny VIEW_CHANNEL to @everyone, so only the selected roles see it
                                                baseOverrides["view_channel"] = false
                                            } else {
                                                // Turning private mode off removes the view_channel
                                                // override instead of setting it to true, so the
                                                // @everyone row falls back to the spec's default.
                                                baseOverrides.remove("view_channel")
                                                // The role selection is cleared so that turning
                                                // private mode on again starts with no allowed
                                                // roles.
                                                allowedRoleIds.clear()
                                            }
                                        }
                                    )
                                }
                            }

                            // Only when the private channel is on, choose which roles can see it
                            if (isPrivate.value) {
                                // Role chips appear only while private mode is on; the selected
                                // ids are sent by saveChanges and each gets view_channel unless
                                // set explicitly.
                                Row(
                                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    // Only customRoles are offered, so @everyone can never be an
                                    // allowed role id.
                                    customRoles.forEach { role ->
                                        val selected = role.id in allowedRoleIds
                                        // The click toggles membership based on the selected value
                                        // read at composition; add runs only for an id that is not
                                        // in the list, so this path never creates duplicates.
                                        BrivotorSegmentChip(
                                            role.name,
                                            selected,
                                            { if (selected) allowedRoleIds.remove(role.id) else allowedRoleIds.add(role.id) })
                                    }
                                }
                            }
                        }
                    }

                    // Make default / delete buttons
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Make default channel
                        if (!isVoice && !channel.isDefault && onSetDefault != null) {
                            // Not offered for voice channels, for a channel that is already the
                            // default, or when no callback is given; it runs immediately and
                            // closes the sheet without calling saveChanges, so pending edits are
                            // not sent.
                            BrivotorButton(
                                text = "Varsayılan Kanal Yap",
                                onClick = { onSetDefault(); onDismiss() },
                                modifier = Modifier.weight(1f),
                                icon = Icons.Filled.Star,
                                height = 42.dp
                            )
                        }

                        // Delete channel
                        if (!channel.isDefault && onDelete != null) {
                            // Delete only sets confirmDelete, and the sheet stays open; the
                            // default channel never shows this button.
                            BrivotorButton(
                                text = "Kanalı Sil",
                                onClick = { confirmDelete.value = true },
                                modifier = Modifier.weight(1f),
                                icon = Icons.Filled.Delete,
                                danger = true,
                                height = 42.dp
                            )
                        }
                    }
                } else {
                    // --- TAB 1: DETAILED PERMISSIONS ---
                    Text(
                        "İZİN HEDEFİ SEÇİN",
                        color = BrivotorColors.textMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold
                    )

                    // @everyone and custom role choice
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Id 0 in selectedPermRoleId selects the @everyone editor; any other id
                        // selects that role's tri-state editor below.
                        BrivotorSegmentChip(
                            "@everyone (Genel)",
                            selectedPermRoleId.intValue == 0,
                            { selectedPermRoleId.intValue = 0 })
                        // One chip per custom role, each carrying a small dot drawn with
                        // the role's colour as extra content.
                        customRoles.forEach { role ->
                            BrivotorSegmentChip(
                                role.name,
                                selectedPermRoleId.intValue == role.id,
                                { selectedPermRoleId.intValue = role.id }) {
                                Box(Modifier.size(8.dp).background(parseHexColor(role.color, BrivotorColors.textMuted), CircleShape))
                            }
                        }
                    }

                    // find returns null when the selected id matches no role in customRoles, and
                    // the heading then falls back to "Rol".
                    if (selectedPermRoleId.intValue != 0) {
                        // PERMISSIONS FOR A CUSTOM ROLE
                        val targetRole = customRoles.find { it.id == selectedPermRoleId.intValue }
                        Text(
                            "${targetRole?.name ?: "Rol"} için özel geçersiz kılmalar ( / = Varsayılan, ✓ = İzin Ver, ✕ = Reddet ):",
                            color = BrivotorColors.textSecondary,
                            fontSize = 12.sp
                        )

                        // One row per spec, keyed as "roleId:permKey"; for example, role 7 and
                        // send_messages give "7:send_messages", the format saveChanges splits on
                        // the first colon.
                        relevantSpecs.forEach { spec ->
                            val cKey = "${selectedPermRoleId.intValue}:${spec.key}"
                            // A missing key reads as null, meaning no override, which is the state
                            // the "/" button represents.
                            val overrideValue = roleOverridesState[cKey]

                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(11.dp),
                                color = BrivotorColors.bgHover,
                                border = androidx.compose.foundation.BorderStroke(
                                    1.dp,
                                    BrivotorColors.border
                                ),
                                tonalElevation = 0.dp
                            ) {
                                Row(
                                    Modifier.fillMaxWidth().padding(10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        spec.title,
                                        color = BrivotorColors.textPrimary,
                                        fontSize = 12.5.sp,
                                        modifier = Modifier.weight(1f)
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                                    ) {
                                        // The three choices map to null, true and false; overrideValue
                                        // == choice makes "/" selected exactly when the key is absent.
                                        listOf(null to "/", true to "✓", false to "✕").forEach { (choice, label) ->
                                            val sel = overrideValue == choice
                                            // The colour is chosen by label: green for allow,
                                            // danger for deny and muted for the neutral choice;
                                            // unselected buttons use a 60% alpha muted colour.
                                            val color = if (sel) {
                                                when (label) {
                                                    "✓" -> BrivotorColors.online
                                                    "✕" -> BrivotorColors.dnd
                                                    else -> BrivotorColors.textMuted
                                                }
                                            } else BrivotorColors.textMuted.copy(alpha = 0.6f)

                                            // The selected button gets the active background and
                                            // the others the app background, so the current choice
                                            // stands out even when it is "/".
                                            val bg = if (sel) BrivotorColors.bgActive else BrivotorColors.bgApp

                                            // Choosing "/" removes the key instead of storing
                                            // null, because the map holds only Boolean values; an
                                            // absent key is what saveChanges treats as "no
                                            // override".
                                            Box(
                                                modifier = Modifier
                                                    .size(32.dp)
                                                    .background(bg, RoundedCornerShape(8.dp))
                                                    .clickable {
                                                        // The "/" choice removes the override
                                                        if (choice == null) roleOverridesState.remove(cKey) else roleOverridesState[cKey] = choice
                                                    }
                                                    .border(
                                                        1.dp,
                                                        if (sel) color else BrivotorColors.border,
                                                        RoundedCornerShape(8.dp)
                                                    ),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Text(
                                                    label,
                                                    color = color,
                                                    fontSize = 13.sp,
                                                    fontWeight = if (sel) FontWeight.ExtraBold else FontWeight.Normal
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // @everyone (GENERAL) PERMISSIONS
                        Text(
                            "@everyone için kanal bazlı genel izinler:",
                            color = BrivotorColors.textSecondary,
                            fontSize = 12.sp
                        )

                        // Each row shows the explicit override if one exists, otherwise
                        // spec.defaultEveryone, so a row can read "Serbest" without any entry in
                        // baseOverrides.
                        relevantSpecs.forEach { spec ->
                            val isAllowed = baseOverrides[spec.key] ?: spec.defaultEveryone

                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(11.dp),
                                color = BrivotorColors.bgHover,
                                border = androidx.compose.foundation.BorderStroke(1.dp, BrivotorColors.border),
                                tonalElevation = 0.dp
                            ) {
                                Row(
                                    Modifier.fillMaxWidth().padding(10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(spec.title, color = BrivotorColors.textPrimary, fontSize = 12.5.sp, modifier = Modifier.weight(1f))
                                    Spacer(Modifier.width(10.dp))
                                    // Both the pill and the Switch go through this lambda, so
                                    // every change writes an explicit override, even one equal to
                                    // the default.
                                    val setAllowed: (Boolean) -> Unit = { allowed ->
                                        baseOverrides[spec.key] = allowed
                                        // If viewing is opened to everyone, the channel is no longer private
                                        if (spec.key == "view_channel" && allowed) {
                                            // Allowing view_channel for @everyone turns private
                                            // mode off; allowedRoleIds is left as it is but is not
                                            // sent, because saveChanges sends an empty list when
                                            // the channel is not private. Denying view_channel
                                            // here does not turn private mode on.
                                            isPrivate.value = false
                                        }
                                    }
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        val isEnabled = isAllowed
                                        val color = if (isEnabled) BrivotorColors.online else BrivotorColors.dnd
                                        val bg = if (isEnabled) BrivotorColors.bgActive else BrivotorColors.bgApp

                                        // The pill flips the effective value; for example, a spec
                                        // that defaults to true with no override becomes an
                                        // explicit false.
                                        Box(
                                            modifier = Modifier
                                                .background(bg, RoundedCornerShape(6.dp))
                                                .clickable { setAllowed(!isAllowed) }
                                                .padding(horizontal = 12.dp, vertical = 6.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                                Icon(
                                                    if (isEnabled) Icons.Filled.Check else Icons.Filled.Close,
                                                    null,
                                                    modifier = Modifier.size(14.dp),
                                                    tint = color
                                                )
                                                Text(
                                                    if (isEnabled) "Serbest" else "Yasaklı",
                                                    color = color,
                                                    fontSize = 12.sp,
                                                    fontWeight = FontWeight.ExtraBold
                                                )
                                            }
                                        }
                                    }
                                    Spacer(Modifier.width(12.dp))
                                    CompositionLocalProvider(LocalContentColor provides BrivotorColors.textMuted) {
                                        // The Switch and the pill read the same isAllowed value,
                                        // so they always agree, and either one can change it.
                                        Switch(
                                            checked = isAllowed,
                                            onCheckedChange = setAllowed
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            HorizontalDivider(color = BrivotorColors.border)

            // Sabit alt butonlar
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(BrivotorColors.bgApp)
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel only dismisses; the shared state keeps whatever was edited.
                BrivotorButton(
                    text = "İptal",
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    height = 44.dp
                )
                // Save stays disabled while the trimmed name is empty (for example "   "); this is
                // the only condition on saving, and the numeric fields are clamped later inside
                // saveChanges.
                BrivotorButton(
                    text = "Değişiklikleri Kaydet",
                    onClick = { saveChanges() },
                    enabled = name.value.trim().isNotEmpty(),
                    modifier = Modifier.weight(1.6f),
                    primary = true,
                    icon = Icons.Filled.Check,
                    height = 44.dp
                )
            }
        }
    }

}
