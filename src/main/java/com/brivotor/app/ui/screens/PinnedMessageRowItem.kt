/*
 * Renders one lazy-list row of pinned message cards. The class serves as the item content lambda: it takes
 * a row index, looks up that row's list of message/label pairs and lays each pair out as an
 * equally weighted, clickable, bordered card. Each card's channel name comes from the message or,
 * failing that, from the channels in the shared UI state. Its click handler is built by
 * jumpToMessageAction, which also receives the filters-menu state.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

internal class PinnedMessageRowItem(
    private val items: List<List<Pair<ChatMessage, String>>>,
    private val onClose: () -> Unit,
    private val vm: AppViewModel,
    private val state: AppUiState,
    private val showFiltersMenu: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside the range of items, so the lazy list's item count must equal
        // items.size.
        val row = items[i]
        Row(
            modifier =
                Modifier
                    .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair gives the message and the relStr string, which is passed unchanged to
            // pinnedMessageCardContent.
            row.forEach { (m, relStr) ->
                val chName =
                    m.channelName.ifBlank {
                        // Fallback order: a non-blank channelName wins, then the first channel
                        // whose id matches channelId, then the literal "kanal".
                        state.channels.firstOrNull { it.id == m.channelId }?.name ?: "kanal"
                    }
                Surface(
                    modifier =
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(
                                onClick =
                                    remember(onClose, vm, m) {
                                        jumpToMessageAction(
                                            onClose = onClose,
                                            vm = vm,
                                            message = m,
                                            showFiltersMenu = showFiltersMenu,
                                        )
                                    },
                            ),
                    shape = RoundedCornerShape(10.dp),
                    color = BrivotorColors.bgSurface,
                    tonalElevation = 0.dp,
                    border = BorderStroke(1.dp, BrivotorColors.border),
                ) {
                    pinnedMessageCardContent(relStr = relStr, chName = chName, m = m)
                }
            }
            // With two cards, each takes weight 1, so each gets half the width less the 8dp gap. A
            // lone card would stretch to full width, so the spacer takes the other weight and
            // keeps the card at half.
            if (row.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
