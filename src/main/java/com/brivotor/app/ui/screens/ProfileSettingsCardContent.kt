/*
 * Draws one decoration card for profile settings: a 64dp preview box, a one-line label and
 * optional price and delete actions. The preview depends on decorTab. Tab 0 shows the user's
 * avatar wearing the item as a decoration, and any other tab shows the item's own image, cropped.
 * Any item other than "none" gets a corner badge drawn by ProfileItemBadgeContent. The price
 * action only hands kindCode and the item to the caller through pendingCommEditPrice, while delete
 * calls model.deleteCommunityDecor directly.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.model.DecorItem
import com.brivotor.app.model.UserProfile
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppViewModel
import kotlin.Pair

/**
 * decorTab and pendingCommEditPrice are state owned by the caller, so this card recomposes when
 * they change and the caller sees what it writes; isFreeItem, isItemOwned and displayPrice only
 * shape the badge and its border.
 */
@Composable
fun ProfileSettingsCardContent(
    isEquipped: Boolean,
    cardLabel: String,
    item: DecorItem,
    profile: UserProfile,
    isFreeItem: Boolean,
    isItemOwned: Boolean,
    decorTab: MutableIntState,
    displayPrice: Int,
    kindCode: String,
    model: AppViewModel,
    pendingCommEditPrice: MutableState<Pair<String, DecorItem>?>,
) {
    Column(
        modifier = Modifier.padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The fixed 64dp height keeps every card the same size, whichever preview branch draws.
        Box(
            modifier = Modifier.fillMaxWidth().height(64.dp),
            contentAlignment = Alignment.Center,
        ) {
            // An id of "none" or a null previewUrl both fall back to the block icon, so neither
            // the avatar decoration nor AsyncImage ever gets a null URL.
            if (item.id != "none" && item.previewUrl != null) {
                // Reading intValue here ties the branch to the tab, so switching decorTab from 0
                // to 1 replaces the 46dp avatar with an image that fills the box.
                if (decorTab.intValue == 0) BrivotorAvatar(
                    name = profile.displayName,
                    url = profile.avatarUrl,
                    size = 46.dp,
                    frameUrl = item.previewUrl,
                ) else AsyncImage(
                    model = item.previewUrl,
                    contentDescription = item.name,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, BrivotorColors.border, RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(Icons.Default.Block, contentDescription = null, modifier = Modifier.size(28.dp), tint = BrivotorColors.textMuted)
            }
            // The badge is shown for every item other than "none", even when a null previewUrl
            // means the block icon is drawn underneath.
            if (item.id != "none") {
                Surface(
                    modifier = Modifier.align(Alignment.TopEnd),
                    shape = RoundedCornerShape(999.dp),
                    color = Color(0xEB191919),
                    tonalElevation = 0.dp,
                    border = BorderStroke(1.dp, if (isFreeItem && !isItemOwned) Color(0xFF86EFAC).copy(alpha = 0.45f) else BrivotorColors.borderLight),
                ) {
                    ProfileItemBadgeContent(isItemOwned, item, displayPrice, isFreeItem)
                }
            }
        }
        // Equipped only changes the label's color and weight, and long labels are cut to one line
        // with an ellipsis.
        Text(cardLabel, color = if (isEquipped) BrivotorColors.textPrimary else BrivotorColors.textSecondary, fontSize = 11.sp, fontWeight = if (isEquipped) FontWeight.Bold else FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // When neither flag is set the whole row is left out, so no empty spacing is added under
        // the label.
        if (item.canEditPrice || item.canDelete) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A tap only stores the kind code and item pair, and a second tap replaces it; the
                // actual price editing happens wherever pendingCommEditPrice is observed.
                if (item.canEditPrice) Text("Fiyat", color = BrivotorColors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 10.sp, modifier = Modifier.clickable { pendingCommEditPrice.value = kindCode to item })
                // Deletion starts straight from the tap, with no confirmation step in this
                // composable.
                if (item.canDelete) Text("Sil", color = BrivotorColors.dnd, fontWeight = FontWeight.Bold, fontSize = 10.sp, modifier = Modifier.clickable { model.deleteCommunityDecor(kindCode, item) })
            }
        }
    }
}

/** The corner badge: owned items say so, free ones are marked free, the rest show their price. */
@Composable
private fun ProfileItemBadgeContent(isItemOwned: Boolean, item: DecorItem, displayPrice: Int, isFreeItem: Boolean) {
    val (label, color) = when {
        isItemOwned -> "Sahip" to BrivotorColors.textSecondary
        isFreeItem -> "Ücretsiz" to Color(0xFF86EFAC)
        else -> "$displayPrice Pricoin" to BrivotorColors.textPrimary
    }
    Text(
        label,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = color,
        fontSize = 9.sp,
        fontWeight = if (item.isBloody && !isItemOwned) FontWeight.Black else FontWeight.Bold,
        maxLines = 1,
    )
}
