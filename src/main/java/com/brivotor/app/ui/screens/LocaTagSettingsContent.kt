package com.brivotor.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.model.ServerModel
import com.brivotor.app.model.resolveOptionalMediaUrl
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorShimmerAsyncImage
import com.brivotor.app.ui.theme.LocaHexIcon
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.viewmodel.AppUiState

@Composable
private fun ServerBannerAndIconEditor(
    srv: ServerModel,
    hasCustomBanner: Boolean, removeBanner: MutableState<Boolean>, pickedBannerUri: MutableState<Uri?>,
    bannerPicker: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    hasCustomIcon: Boolean, removeIcon: MutableState<Boolean>, pickedIconUri: MutableState<Uri?>,
    iconPicker: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>
) {
    // The banner box is 16:9 of the full width, but never shorter than 155dp. The fallback
    // background shows when no image is drawn.
    Column {
        // Banner
        Box(
            modifier = Modifier.fillMaxWidth()
                .aspectRatio(16f / 9f).heightIn(min = 155.dp)
                .background(BrivotorColors.bgBannerFallback)
                .clickable { bannerPicker.launch("image/*") },
            contentAlignment = Alignment.Center
        ) {
            // Precedence is remove flag, then picked Uri, then srv.bannerUrl. If removeBanner is
            // true, the result is null even when a Uri was picked. If not, a picked Uri hides the
            // server URL.
            val bannerSrc = if (removeBanner.value) null else pickedBannerUri.value ?: srv.bannerUrl
            if (bannerSrc != null) {
                BrivotorShimmerAsyncImage(bannerSrc, null, Modifier.fillMaxSize(), ContentScale.Crop)
            }
            // The label pill is drawn after the image in the same Box, so it sits centred on top
            // of it. It always shows, with or without an image. Its wording only changes on
            // hasCustomBanner.
            Surface(shape = RoundedCornerShape(8.dp),
                color = Color(0xE0191919), tonalElevation = 0.dp, border = BorderStroke(1.dp, Color(0xFF383838))) {
                Text(if (hasCustomBanner) "Banner Değiştir" else "Banner Ekle",
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    color = Color.White,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp))
            }
            // The delete badge is gated on hasCustomBanner from the caller, not on bannerSrc. It
            // can therefore show or hide independently of what is drawn.
            if (hasCustomBanner) {
                // Clip comes before clickable, so taps and ripple stay inside the 32dp circle. The
                // badge is stacked over the banner and catches its own taps, so they do not reach
                // the banner's click handler. Clearing the Uri as well as setting the flag means
                // no stale pick remains.
                Surface(modifier = Modifier.align(Alignment.TopEnd).padding(10.dp)
                    .size(32.dp).clip(CircleShape).clickable { pickedBannerUri.value = null; removeBanner.value = true },
                    shape = CircleShape, color = Color(0xD9191919), tonalElevation = 0.dp,
                    border = BorderStroke(1.dp, Color(0xFF404040))) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Delete, null, tint = Color.White, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }

        HorizontalDivider(color = BrivotorColors.border)

        // Icon
        Row(modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The 58dp box is 2dp wider than the 56dp image. The TopEnd badge is aligned to this
            // box, and tapping anywhere in it reopens the icon picker.
            Box(modifier = Modifier.size(58.dp).clickable { iconPicker.launch("image/*") }) {
                // A picked icon is shown only while removeIcon is false. Otherwise the avatar gets
                // srv.iconUrl, or null once removed, along with srv.name.
                if (pickedIconUri.value != null && !removeIcon.value)
                    BrivotorShimmerAsyncImage(pickedIconUri.value, null,
                        Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)), ContentScale.Crop, shimmerShape = RoundedCornerShape(14.dp))
                else
                    BrivotorAvatar(if (removeIcon.value) null else srv.iconUrl, srv.name, 56.dp, cornerRadius = 14.dp)
                // Like the banner badge, this one depends only on hasCustomIcon. It writes the
                // same two states as the remove button below.
                if (hasCustomIcon) {
                    Surface(modifier = Modifier.align(Alignment.TopEnd).size(20.dp).clip(CircleShape)
                        .clickable { pickedIconUri.value = null; removeIcon.value = true },
                        shape = CircleShape, color = Color(0xEB191919), tonalElevation = 0.dp,
                        border = BorderStroke(1.dp, Color(0xFF444444))) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(Icons.Default.Delete, null, tint = Color.White, modifier = Modifier.size(11.dp))
                        }
                    }
                }
            }
            // The weight(1f) column takes the leftover width. This pushes the optional remove
            // button to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text("Sunucu İkonu", fontWeight = FontWeight.Bold, fontSize = 14.sp, color = BrivotorColors.textPrimary)
                Text("Değiştirmek için ikona dokun (PNG, JPG, GIF, WEBP)",
                    fontSize = 11.5.sp, color = BrivotorColors.textSecondary)
            }
            // The remove button duplicates the badge action, giving a larger tap target than the
            // 20dp badge.
            if (hasCustomIcon)
                BrivotorButton("Kaldır", { pickedIconUri.value = null; removeIcon.value = true },
                    danger = true, height = 34.dp)
        }
    }
}

/*
 * Renders an editor for a short uppercase tag plus a horizontally scrolling picker of tag icons.
 * The class holds two caller-owned MutableState holders and a read-only AppUiState. Invoking it as
 * a composable reads and writes those holders, so the caller sees each edit and selection at once,
 * and recomposition follows their changes. Each entry in state.locaTagIcons is turned into a URL,
 * compared with the selected entry, and drawn as a bordered tile.
 */

/**
 * This class never initialises or resets locaTag and selectedLocaIcon, so their starting values
 * come from whoever constructs it.
 */
internal class LocaTagSettingsContent(
    val locaTag: MutableState<String>,
    val state: AppUiState,
    val selectedLocaIcon: MutableState<String>,
) {
    /**
     * Because this is operator invoke, an instance is called like a composable function, for
     * example LocaTagSettingsContent(tag, state, icon)().
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                LocaHexIcon(18.dp)
                Text(
                    "Loca Tag Ayarları",
                    color = BrivotorColors.textPrimary,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            Text(
                "Üyelerinizin isimlerinin yanında taşıyabileceği maks. 4 haneli Loca tagı ve simgesi.",
                color = BrivotorColors.textSecondary,
                fontSize = 12.sp,
            )
            // New input longer than four characters is dropped whole rather than truncated, so
            // pasting "abcde" over "ab" leaves "AB". Accepted text is uppercased, so typing "ab"
            // stores "AB".
            OutlinedTextField(
                value = locaTag.value,
                onValueChange = {
                    if (it.length <= 4) locaTag.value = it.uppercase()
                },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text("Loca Tag (Maks 4 Karakter)")
                },
                singleLine = true,
                colors = brivotorFieldColors(),
            )
            // When the icon list is empty, both the picker heading and the row are skipped,
            // leaving only the text field.
            if (state.locaTagIcons.isNotEmpty()) {
                Text(
                    "Tag Simgesi Seçin",
                    color = BrivotorColors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The scroll state is remembered, so the scroll position survives recomposition
                // while icons wider than the screen stay reachable.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (iconFile in state.locaTagIcons) {
                        // Entries with a path are resolved as media URLs; bare file names live on the tag icon host.
                        val iconUrl =
                            if (iconFile.contains("/")) {
                                // An entry such as "dir/a.png" is resolved this way, while a bare
                                // "a.png" gets the fixed host prefix in the other branch.
                                resolveOptionalMediaUrl(iconFile)
                            } else {
                                "https://app.example/locatags/$iconFile"
                            }
                        // The raw entry is compared, not the resolved URL, so selectedLocaIcon
                        // holds entries exactly as listed. If the same entry appears twice, both
                        // tiles highlight.
                        val isSelected = selectedLocaIcon.value == iconFile
                        // The clip comes before clickable, so the press ripple stays inside the
                        // same 10dp rounded corners the Surface draws.
                        Surface(
                            Modifier
                                .size(44.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable {
                                    // Clicking the tile that is already selected writes the same
                                    // value again, so there is no way to clear the selection here.
                                    selectedLocaIcon.value = iconFile
                                },
                            shape = RoundedCornerShape(10.dp),
                            color = if (isSelected) BrivotorColors.bgActive else BrivotorColors.bgApp,
                            tonalElevation = 0.dp,
                            border = BorderStroke(
                                1.dp,
                                if (isSelected) BrivotorColors.borderActive else BrivotorColors.border
                            ),
                        ) {
                            // Both the resolved URL and the raw entry are passed on for drawing
                            // the tile's content.
                            LocaTagIconContent(
                                iconUrl = iconUrl,
                                iconFile = iconFile,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A tag icon inside its picker tile. */
@Composable
private fun LocaTagIconContent(iconUrl: String?, iconFile: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AsyncImage(model = iconUrl, contentDescription = iconFile, modifier = Modifier.size(28.dp), contentScale = ContentScale.Fit)
    }
}
