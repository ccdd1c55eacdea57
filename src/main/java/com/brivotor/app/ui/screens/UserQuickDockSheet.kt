/*
 * Builds a bottom sheet where the signed-in user sets an online status, picks an app colour theme,
 * edits a custom status image and text, and jumps to the profile tab or app settings. Status,
 * image path and text live in local state seeded once from the profile and initialText. Tapping a
 * status tile pushes presence to the view model immediately, along with whatever image and text
 * are currently in the fields. Image and text edits otherwise reach the model only through the
 * clear or save buttons. Theme taps save a setting, and the highlighted palette follows the theme
 * composition local rather than local state. The image tile opens the phone's gallery; the picture
 * picked there is uploaded and its address becomes the image path.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.brivotor.app.model.UserProfile
import com.brivotor.app.ui.components.DeviceGallerySheet
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.MemberThemeRowSurface
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.viewmodel.AppViewModel
import com.brivotor.app.viewmodel.MainTab

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun UserQuickDockSheet(
    profile: UserProfile,
    model: AppViewModel,
    initialText: String,
    onDismiss: () -> Unit,
) {
    // The remember calls have no keys, so these values are read once when the sheet enters
    // composition and are not reset if the profile changes while it stays open. A blank stored
    // status falls back to "online", so an empty value highlights the Çevrimiçi tile.
    var status by remember { mutableStateOf(profile.status.ifBlank { "online" }) }
    // A blank path means no custom image; the tile then shows the camera placeholder and no clear
    // badge.
    var customStatusImgPath by remember { mutableStateOf(profile.customStatusEmoji) }
    // The custom text starts from initialText, which the caller supplies, not from a profile
    // field.
    var customText by remember { mutableStateOf(initialText) }
    var showStatusGallery by remember { mutableStateOf(false) }
    // This is read from the composition local, not from local state, so the palette highlight
    // changes only after the saved setting flows back into the theme.
    val activeThemeVariant = com.brivotor.app.ui.theme.LocalBrivotorThemeVariant.current

    // Dismissing by swipe or scrim calls onDismiss without saving the image or text. A status tile
    // tap has already been sent by then.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = BrivotorColors.bgElevated,
    ) {
        // The column scrolls vertically so the sheet's sections stay reachable on short screens.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            MemberThemeRowSurface(
                themeUrl = profile.memberThemeUrl,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            ) { Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Tapping the avatar closes the sheet first and then switches to the profile tab,
                // like the Profili Düzenle button below.
                AvatarBubble(profile.displayName, size = 40.dp, onClick = {
                    onDismiss()
                    model.setTab(MainTab.PROFILE)
                })
                Column(Modifier.weight(1f)) {
                    // A blank profile name shows a fixed fallback label instead of an empty line.
                    Text(profile.displayName.ifBlank { "Gözlemci" }, color = BrivotorColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The dot uses the local status, so it changes as soon as a tile is tapped,
                    // before the model does anything.
                    StatusDot(status, size = 8.dp)
                }
            } }

            Text(
                "ÇEVRİMİÇİ DURUMUNUZ",
                color = BrivotorColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
            )

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The first string of each pair is the value stored and sent to the model; the
                // second is only the visible label. With weight(1f) on each tile, the four tiles
                // split the row width equally.
                com.brivotor.app.ui.theme.BRIVOTOR_PRESENCE_OPTIONS
                    .forEach { (value, label) ->
                        val active = status == value
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable {
                                    // The local status is set before the model call so the
                                    // highlight moves at once.
                                    status = value
                                    // The current image path and custom text are sent too, so
                                    // tapping a status also commits any unsaved edits in the
                                    // custom status fields.
                                    model.quickUpdatePresence(value, customStatusImgPath, customText)
                                },
                            color = if (active) BrivotorColors.bgActive else BrivotorColors.bgSurface,
                            shape = RoundedCornerShape(10.dp),
                            border = BorderStroke(1.dp, if (active) BrivotorColors.borderActive else BrivotorColors.border),
                        ) {
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                StatusDot(value, size = 8.dp)
                                Text(
                                    label,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = BrivotorColors.textPrimary,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
            }

            Text(
                "UYGULAMA RENK TEMASI",
                color = BrivotorColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
            )

            // The palette row scrolls sideways because the number of palettes comes from
            // BrivotorPalettes.All and can exceed the screen width.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                com.brivotor.app.ui.theme.BrivotorPalettes.All.forEach { palette ->
                    val isActive = com.brivotor.app.ui.theme.BrivotorPalettes.fromVariant(activeThemeVariant).id == palette.id

                    Surface(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .clickable {
                                // Only the setting is saved here; no local state changes, so the
                                // border and bold text move once activeThemeVariant changes.
                                model.saveUserAppSetting(mapOf("theme_variant" to palette.id))
                            },
                        color = if (isActive) BrivotorColors.bgActive else BrivotorColors.bgSurface,
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(
                            width = if (isActive) 1.5.dp else 1.dp,
                            color = if (isActive) BrivotorColors.borderActive else BrivotorColors.border
                        ),
                    ) {
                        Row(
                            modifier = androidx.compose.ui.Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)
                        ) {
                            Box(
                                modifier = androidx.compose.ui.Modifier
                                    .size(10.dp)
                                    .clip(androidx.compose.foundation.shape.CircleShape)
                                    .background(palette.previewSideHex)
                            )
                            Text(
                                palette.title,
                                fontSize = 11.sp,
                                fontWeight = if (isActive) androidx.compose.ui.text.font.FontWeight.Black else androidx.compose.ui.text.font.FontWeight.Bold,
                                color = if (isActive) BrivotorColors.accentWhite else BrivotorColors.textPrimary
                            )
                        }
                    }
                }
            }

            Text(
                "ÖZEL DURUM BELİRLE",
                color = BrivotorColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
            )

            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 54dp box is slightly larger than the 52dp tile, so the clear badge pinned to
                // TopEnd overlaps the tile's corner.
                Box(
                    Modifier.size(54.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Surface(
                        modifier = Modifier
                            .size(52.dp)
                            .align(Alignment.Center)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable { showStatusGallery = true },
                        color = BrivotorColors.bgHover,
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, BrivotorColors.borderLight),
                    ) {
                        // AsyncImage loads the stored path. A blank path shows the camera emoji
                        // instead.
                        if (customStatusImgPath.isNotBlank()) {
                            coil.compose.AsyncImage(
                                model = customStatusImgPath,
                                contentDescription = "Status",
                                modifier = Modifier.fillMaxSize(),
                            )
                        } else {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text("📷", fontSize = 20.sp)
                            }
                        }
                    }
                    // The clear badge exists only while an image is set. Tapping it clears the
                    // path locally; nothing is sent until a save, clear or status tile tap.
                    if (customStatusImgPath.isNotBlank()) {
                        Surface(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(18.dp)
                                .clip(androidx.compose.foundation.shape.CircleShape)
                                .clickable { customStatusImgPath = "" },
                            color = Color(0xE6191919),
                            shape = androidx.compose.foundation.shape.CircleShape,
                            border = BorderStroke(1.dp, BrivotorColors.borderLight),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("✕", fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                // An edit that would make the text longer than 80 characters is dropped whole. For
                // example, pasting so the result has 85 characters leaves the previous text
                // unchanged instead of trimming it to 80.
                OutlinedTextField(
                    value = customText,
                    onValueChange = { value ->
                        // Custom status text is capped at 80 characters.
                        if (value.length <= 80) customText = value
                    },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text("Durumum Ne?") },
                    shape = RoundedCornerShape(10.dp),
                    colors = brivotorFieldColors(),
                )
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The clear button appears only when there is an image or text to clear. It
                // empties both locally and sends presence with the current status and empty
                // strings, and the sheet stays open.
                if (customStatusImgPath.isNotBlank() || customText.isNotBlank()) {
                    BrivotorButton(
                        "Durumu Temizle",
                        onClick = {
                            customStatusImgPath = ""
                            customText = ""
                            model.quickUpdatePresence(status, "", "")
                        },
                        modifier = Modifier.weight(1f),
                        height = 42.dp,
                    )
                }
                // Saving sends the current status, image path and text, then closes the sheet.
                // With weights 1.4 and 1, the save button is wider when both buttons show and
                // fills the row when the clear button is hidden.
                BrivotorButton(
                    "Özel Durumu Kaydet",
                    onClick = {
                        model.quickUpdatePresence(status, customStatusImgPath, customText)
                        onDismiss()
                    },
                    modifier = Modifier.weight(1.4f),
                    height = 42.dp,
                    icon = Icons.Default.Check,
                    primary = true,
                )
            }

            HorizontalDivider(color = BrivotorColors.border)

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The sheet is dismissed before the tab changes, so the profile screen is not
                // covered by the sheet.
                BrivotorButton(
                    "Profili Düzenle",
                    onClick = {
                        onDismiss()
                        model.setTab(MainTab.PROFILE)
                    },
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.Edit,
                    height = 42.dp,
                )
                // Passing true to openAppSettings is what opens the settings view; the sheet
                // closes first.
                BrivotorButton(
                    "Uygulama Ayarları",
                    onClick = {
                        onDismiss()
                        model.openAppSettings(true)
                    },
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.Settings,
                    height = 42.dp,
                )
            }
        }
    }
    // One picture; once uploaded, its address is the image path, sent like a typed text.
    if (showStatusGallery) {
        DeviceGallerySheet(
            maxSelection = 1,
            onDismiss = { showStatusGallery = false },
            onConfirmSelection = { uris ->
                showStatusGallery = false
                uris.firstOrNull()?.let { uri -> model.uploadStatusIcon(uri) { customStatusImgPath = it } }
            },
        )
    }
}

/** A presence dot in the status's colour (invisible shows as offline). */
@Composable
private fun StatusDot(status: String, size: Dp) {
    val color = when (status) {
        "online" -> BrivotorColors.online
        "idle" -> BrivotorColors.idle
        "dnd" -> BrivotorColors.dnd
        else -> BrivotorColors.offline
    }
    Box(Modifier.size(size).clip(CircleShape).background(color))
}

/** A round bubble with the name's first letter. */
@Composable
private fun AvatarBubble(name: String, size: Dp, onClick: () -> Unit) {
    Box(
        Modifier.size(size).clip(CircleShape).background(BrivotorColors.bgActive).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(name.trim().take(1).uppercase().ifBlank { "?" }, color = BrivotorColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
