/*
 * Renders one selectable option of a bot select menu as a full-width clickable row inside a lazy
 * list, with the label, an optional description and, when the component allows several values, a
 * checkbox. The selection lives in the shared chosen list, which the row only reads during
 * composition. Click handling is built by BotOptionClick from the component, the submit callback,
 * the option, its current chosen state and the list.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivotor.app.model.BotComponent
import com.brivotor.app.model.BotSelectOption
import com.brivotor.app.ui.theme.BrivotorCheckbox
import com.brivotor.app.ui.theme.BrivotorColors

// One row of the bot select menu list; the checkbox is only shown for multi-select menus.
@Composable
internal fun LazyItemScope.BotSelectMenuItem(
    items: List<BotSelectOption>,
    chosen: SnapshotStateList<String>,
    component: BotComponent,
    onSubmit: (String) -> Unit,
    index: Int,
) {
    // index must be a valid position in items, or the lookup throws.
    val option = items[index]
    // Reading the snapshot list here makes the row recompose when the selection changes, so the
    // checkbox state stays current.
    val isChosen = chosen.contains(option.value)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = remember(component, onSubmit, option, isChosen) {
                    // isChosen is a key, so the handler is rebuilt whenever this option's
                    // selection flips, while chosen is passed through without being a key.
                    BotOptionClick(component, onSubmit, option, isChosen, chosen)
                }
            )
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width not used by the checkbox, so long labels wrap
        // instead of pushing the checkbox off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(option.label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The description is shown only when it is neither null nor blank, and that check also
            // smart-casts it to non-null for the Text call.
            if (!option.description.isNullOrBlank()) {
                Text(option.description, color = BrivotorColors.textSecondary, fontSize = 12.sp)
            }
        }
        if (component.maxValues > 1) {
            BrivotorCheckbox(isChosen, null)
        }
    }
}

/**
 * A tap on an option: in a menu that takes several values it is chosen or let go (up to
 * maxValues); in a menu of one value it is sent at once.
 */
internal class BotOptionClick(
    private val component: BotComponent,
    private val onSubmit: (String) -> Unit,
    private val option: BotSelectOption,
    private val isChosen: Boolean,
    private val chosen: SnapshotStateList<String>,
) : () -> Unit {
    override fun invoke() {
        when {
            component.maxValues <= 1 -> onSubmit(option.value)
            isChosen -> chosen.remove(option.value)
            chosen.size < component.maxValues -> chosen.add(option.value)
        }
    }
}
