/*
 * Draws one collapsible category header in the channel list and sends its gestures back to the
 * caller. The full-width row reacts to taps and long presses. A tap writes the opposite of
 * isCollapsed into the shared collapsedCats map under the category id. A long press hands the
 * whole category to onLongPressCategory. Users who can manage channels also see an add icon, which
 * reports only the category id through onAddChannelClick.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivotor.app.model.ChannelCategory
import com.brivotor.app.ui.theme.BrivotorColors

/**
 * All inputs are fixed for each instance. isCollapsed is a snapshot of the collapsedCats entry, so
 * the header must be rebuilt after a toggle. Otherwise a second tap would write the same value
 * again.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class CategoryHeaderRow(
    private val onLongPressCategory: (ChannelCategory) -> Unit,
    private val cat: ChannelCategory,
    private val isCollapsed: Boolean,
    private val collapsedCats: SnapshotStateMap<Int, Boolean>,
    private val canManageChannels: Boolean,
    private val onAddChannelClick: (Int) -> Unit
) {
    // Category header: tap toggles collapse, long press opens category actions
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
            // Padding comes after combinedClickable in the chain, so the padded margin is also
            // part of the touch target.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .combinedClickable(
                        onClick = { collapsedCats[cat.id] = !isCollapsed },
                        onLongClick = { onLongPressCategory(cat) }
                    )
                    .padding(start = 12.dp, top = 12.dp, end = 10.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the chevron and title all the width the add icon leaves free. A
                // long name then ends in an ellipsis instead of pushing the add icon off the row.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The chevron points right while collapsed and down while expanded.
                    // contentDescription is null because the title text already carries the
                    // meaning.
                    Icon(
                        imageVector = if (isCollapsed) Icons.Filled.ChevronRight else Icons.Filled.ExpandMore,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = BrivotorColors.textMuted
                    )
                    Spacer(Modifier.width(4.dp))
                    // The name is shown in uppercase and cut to a single line with an ellipsis.
                    Text(
                        text = cat.name.uppercase(),
                        color = BrivotorColors.textMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.5.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                
                // Without permission the add icon is not composed at all, so the header holds only
                // the title.
                if (canManageChannels) {
                    Icon(
                        imageVector = Icons.Filled.Add,
                        contentDescription = "Kategoriye Kanal Ekle",
                        modifier = Modifier
                            .size(16.dp)
                            .clickable {
                                // Taps on the icon go to this clickable, which passes only the
                                // category id and not the whole category.
                                onAddChannelClick(cat.id)
                            },
                        tint = BrivotorColors.textMuted
                    )
                }
            }
        }
}
