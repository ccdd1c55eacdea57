/*
 * Builds the per-index row lambda for a lazy channel list. Each channel is drawn as a rounded,
 * bordered surface around ChannelRowContent, and a tap passes the channel's id and type to
 * vm.openChannel.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.brivotor.app.model.ChannelModel
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppViewModel

/**
 * items[i] is read directly, so the list's item count must equal items.size or this throws.
 */
fun ChannelItemContent(
    items: List<ChannelModel>,
    vm: AppViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val item = items[i]
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable {
                // Both values come from the item captured for this row, so a tap opens the channel
                // that row shows.
                vm.openChannel(item.id, item.type)
            },
        shape = RoundedCornerShape(12.dp),
        color = BrivotorColors.bgSurface,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, BrivotorColors.border),
    ) {
        ChannelRowContent(item)
    }
}
