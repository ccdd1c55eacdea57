/*
 * Draws the filters toggle icon, highlighted while its menu is open or any filter chip is active.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brivotor.app.ui.theme.BrivotorColors

@Composable
internal fun FilterIcon(activeChips: List<SearchFilterChip>, showFiltersMenu: Boolean) {
    // Either state gives the primary tint. Only a closed menu with no active chips gives the
    // secondary tint.
    Icon(
        Icons.Default.Tune, 
        "Filtreler", 
        Modifier.size(16.dp), 
        tint = if (showFiltersMenu || activeChips.isNotEmpty()) BrivotorColors.textPrimary else BrivotorColors.textSecondary
    )
}
