/*
 * Draws the top of the explore screen: a single-line search field and two chips that flip locaOnly
 * between false and true. Both values live in MutableState objects the caller passes in. They are
 * delegated here with by, so reads and writes go straight to that shared state.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorSegmentChip
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.viewmodel.AppViewModel

@Composable
internal fun ServerExploreHeader(
    vm: AppViewModel,
    queryState: MutableState<String>,
    locaOnlyState: MutableState<Boolean>,
) {
    var query by queryState
    var locaOnly by locaOnlyState

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each keystroke stores the new text and also calls vm.loadExploreServers with it. Typing
        // "abc" therefore requests three loads ("a", "ab", "abc"), each using the lambda's it
        // rather than a re-read of query.
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                vm.loadExploreServers(it)
            },
            placeholder = { Text("Topluluk ara") },
            leadingIcon = { Icon(Icons.Default.Search, null, tint = BrivotorColors.textSecondary) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = brivotorFieldColors(),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The two chips show one Boolean: this one is selected when locaOnly is false, the
            // next when it is true. Clicking either chip only writes the state and requests no
            // load.
            BrivotorSegmentChip(
                label = "Tüm Topluluklar",
                selected = !locaOnly,
                onClick = { locaOnly = false },
            )
            BrivotorSegmentChip(
                label = "Sadece Loca",
                selected = locaOnly,
                onClick = { locaOnly = true },
                icon = { Text("⭐") },
            )
        }
    }
}
