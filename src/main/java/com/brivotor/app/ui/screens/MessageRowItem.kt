/*
 * Renders one message as a full-width, rounded, bordered card inside a lazy list, using the class
 * itself as the item content lambda that receives the index. The channel name is resolved the same
 * way as for member cards. The click handler comes from jumpToMessageAction and is remembered, so it
 * is rebuilt only when onClose, vm or the message changes.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

internal class MessageRowItem(
    private val items: List<ChatMessage>,
    private val onClose: () -> Unit,
    private val vm: AppViewModel,
    private val state: AppUiState,
    private val showFiltersMenu: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must fall within items, whose size the list's item count has to match.
        val m = items[i]
        val chName =
            m.channelName.ifBlank {
                // A blank channelName falls back to the channel with the matching id, then to
                // "kanal".
                state.channels.firstOrNull { it.id == m.channelId }?.name ?: "kanal"
            }
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(11.dp))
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
            shape = RoundedCornerShape(11.dp),
            color = BrivotorColors.bgSurface,
            tonalElevation = 0.dp,
            border = BorderStroke(1.dp, BrivotorColors.border),
        ) {
            messageCardContent(m, chName)
        }
    }
}
