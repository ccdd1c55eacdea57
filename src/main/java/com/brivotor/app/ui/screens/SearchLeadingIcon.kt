/*
 * Draws an 18 dp search icon in the secondary text color as a parameterless composable slot.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivotor.app.ui.theme.BrivotorColors

/**
 * The content description is null, so accessibility services treat the icon as decorative and skip
 * it.
 */
internal val SearchLeadingIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Search, null, modifier = Modifier.size(18.dp),
        tint = BrivotorColors.textSecondary
    )
}
