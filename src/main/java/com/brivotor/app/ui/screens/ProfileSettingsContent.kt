/*
 * Renders a live preview of the user's profile card inside profile settings by merging the saved
 * UserProfile with unsaved edits held in MutableState objects that the caller owns. The banner and
 * avatar each resolve from a remove flag, then a picked Uri, then the stored URL. The remove
 * callbacks write back into that shared state, so the caller's later save logic sees the same
 * choices the preview shows. Tapping a badge chip selects at most one badge, and a detail strip
 * for it appears under the name row. The view model is used only to open a loca tag card, and both
 * pickers are launched with an image MIME filter.
 */
package com.brivotor.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.model.UserBadge
import com.brivotor.app.model.UserProfile
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorProfileBannerWithThoughtStatus
import com.brivotor.app.ui.theme.LocaTagBadge
import com.brivotor.app.ui.theme.PricoinInviteCountPill
import com.brivotor.app.ui.theme.statusToTurkish
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

@Composable
internal fun ProfileSettingsPreview(
    hasPopPreview: Boolean,
    profile: UserProfile,
    previewSurfaceBg: Color,
    bannerPicker: ManagedActivityResultLauncher<String, Uri?>,
    avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    removeBannerState: MutableState<Boolean>,
    pickedBannerUriState: MutableState<Uri?>,
    removeAvatarState: MutableState<Boolean>,
    pickedAvatarUriState: MutableState<Uri?>,
    displayNameState: MutableState<String>,
    selectedStatusState: MutableState<String>,
    customStatusEmojiState: MutableState<String>,
    customStatusTextState: MutableState<String>,
    uiState: AppUiState,
    viewModel: AppViewModel,
    selectedPreviewBadgeState: MutableState<UserBadge?>,
    bioState: MutableState<String>
) {
    // Delegating through getValue/setValue lets assignments inside the click lambdas write
    // straight into the caller's state objects, which triggers recomposition here and in the
    // caller. The val delegates below are read-only in this function.
    var removeBanner by removeBannerState
    var pickedBannerUri by pickedBannerUriState
    var removeAvatar by removeAvatarState
    var pickedAvatarUri by pickedAvatarUriState
    val nameForPreview by displayNameState
    val selectedStatus by selectedStatusState
    val customStatusEmoji by customStatusEmojiState
    val customStatusText by customStatusTextState
    var selectedBadgePreview by selectedPreviewBadgeState
    val bio by bioState

    Box {
            // The popover image is drawn faintly at alpha 0.36 and cropped to the Box's size. That
            // size is set by the Column, so the image never grows the card.
            if (hasPopPreview) {
                AsyncImage(
                    model = profile.memberPopoverUrl,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                    alpha = 0.36f
                )
                // The gradient over the popover runs from fully opaque surface colour at the top
                // to 0.58 alpha at the bottom. The name and status area stays readable while more
                // of the image shows toward the bottom.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                0f to previewSurfaceBg,
                                0.3f to previewSurfaceBg.copy(alpha = 0.88f),
                                0.7f to previewSurfaceBg.copy(alpha = 0.72f),
                                1f to previewSurfaceBg.copy(alpha = 0.58f)
                            )
                        )
                )
            }

            Column {
                // The remove flag wins over everything, then a freshly picked Uri, then the stored
                // URL. The model is typed Any? because it may be a Uri or a String, and null means
                // no image.
                val previewBannerData: Any? = if (removeBanner) {
                    null
                } else {
                    pickedBannerUri ?: profile.bannerUrl
                }
                val previewAvatarData: Any? = if (removeAvatar) {
                    null
                } else {
                    pickedAvatarUri ?: profile.avatarUrl
                }
                // Built-in avatars are stored as "1.png" .. "9.png" and cannot be removed.
                val isDefaultAvatarRaw = profile.avatarRaw.trim().matches(Regex("^[1-9]\\.png$", RegexOption.IGNORE_CASE))
                // A remove action is offered only when something is showing and it is not already
                // removed. For example, with no pick and a blank bannerUrl this is false, so
                // onRemoveBanner gets null.
                val canRemoveBanner = !removeBanner && (pickedBannerUri != null || !profile.bannerUrl.isNullOrBlank())
                // The avatar check reads avatarRaw rather than avatarUrl so built-in avatars can
                // be recognised. For avatarRaw " 3.PNG " the trimmed, case-insensitive match
                // succeeds, so removal is offered only if a new image was picked.
                val canRemoveAvatar = !removeAvatar && (
                    pickedAvatarUri != null ||
                        (profile.avatarRaw.isNotBlank() && !isDefaultAvatarRaw)
                    )
                // A blank edited name falls back to the username. For example, "  " previews as
                // profile.username.
                val displayName = nameForPreview.ifBlank { profile.username }
                BrivotorProfileBannerWithThoughtStatus(
                    bannerModel = previewBannerData,
                    avatarModel = previewAvatarData,
                    displayName = displayName,
                    frameUrl = profile.memberFrameUrl,
                    selectedStatus = selectedStatus,
                    customStatusEmoji = customStatusEmoji,
                    customStatusText = customStatusText,
                    onPickBanner = { bannerPicker.launch("image/*") },
                    onRemoveBanner = if (canRemoveBanner) {
                        {
                            // Clearing the pick means that if the remove flag is later reset, the
                            // preview falls back to the stored banner rather than the discarded
                            // image.
                            pickedBannerUri = null
                            removeBanner = true
                        }
                    } else {
                        // Passing null rather than an empty lambda tells the banner component
                        // there is no remove action to offer.
                        null
                    },
                    onPickAvatar = { avatarPicker.launch("image/*") },
                    onRemoveAvatar = if (canRemoveAvatar) {
                        {
                            // Same order as the banner: the picked avatar is dropped so it cannot
                            // reappear if removeAvatar is turned off again.
                            pickedAvatarUri = null
                            removeAvatar = true
                        }
                    } else {
                        null
                    }
                )

                Column(
                    modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 6.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The name row takes the remaining width. The name's weight with fill =
                        // false lets it shrink and ellipsize only when it would otherwise push the
                        // loca tag out.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = displayName,
                                modifier = Modifier.weight(1f, fill = false),
                                color = BrivotorColors.textPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.ExtraBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            // The tag badge appears only when the profile has a locaTag, and
                            // tapping it hands that tag to the view model.
                            profile.locaTag?.let { locaTag ->
                                LocaTagBadge(tag = locaTag) {
                                    viewModel.openLocaTagCard(locaTag)
                                }
                            }
                        }
                        if (profile.badges.isNotEmpty()) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                profile.badges.forEach { badge ->
                                    val selected = selectedBadgePreview?.id == badge.id
                                    Box(
                                        modifier = Modifier
                                            .size(28.dp)
                                            .clip(RoundedCornerShape(7.dp))
                                            .background(if (selected) BrivotorColors.bgActive else Color.Transparent)
                                            .then(
                                                if (selected) {
                                                    Modifier.border(1.dp, BrivotorColors.borderLight, RoundedCornerShape(7.dp))
                                                } else {
                                                    Modifier
                                                }
                                            )
                                            .clickable { selectedBadgePreview = if (selected) null else badge },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        AsyncImage(
                                            model = badge.iconUrl,
                                            contentDescription = badge.name,
                                            modifier = Modifier.size(22.dp),
                                            contentScale = ContentScale.Fit
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The strip repeats the selected badge's icon and name. Tapping anywhere on it
                    // clears the selection, which is the same state the chips toggle.
                    selectedBadgePreview?.let { badge ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedBadgePreview = null },
                            shape = RoundedCornerShape(10.dp),
                            color = BrivotorColors.bgHover,
                            border = BorderStroke(1.dp, BrivotorColors.borderLight),
                            tonalElevation = 0.dp
                        ) {
                            Row(
                                modifier = Modifier.padding(10.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                AsyncImage(
                                    model = badge.iconUrl,
                                    contentDescription = badge.name,
                                    modifier = Modifier.size(22.dp),
                                    contentScale = ContentScale.Fit
                                )
                                Text(
                                    text = badge.name,
                                    color = BrivotorColors.textPrimary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                    // The status shown is the unsaved selection, passed through statusToTurkish,
                    // so the preview follows the status picker before saving.
                    Text(
                        text = "@${profile.username} • ${statusToTurkish(selectedStatus)}",
                        color = BrivotorColors.textSecondary,
                        fontSize = 11.5.sp
                    )
                    // Bots get no invite pill. The count is the larger of the wallet and profile
                    // values; for example, wallet 3 and profile 5 shows 5.
                    if (!profile.isBot) {
                        PricoinInviteCountPill(uiState.pricoinWallet.inviteCount.coerceAtLeast(profile.pricoinInviteCount))
                    }
                    // A blank bio is hidden entirely, and a longer one is cut to two lines with an
                    // ellipsis.
                    if (bio.isNotBlank()) {
                        Text(
                            text = bio,
                            color = BrivotorColors.textPrimary,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
            }
    }
}
