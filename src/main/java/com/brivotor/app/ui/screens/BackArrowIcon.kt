/*
 * Draws a back-arrow icon, tinted with the primary text color, as a parameterless composable slot.
 */
package com.brivotor.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brivotor.app.ui.theme.BrivotorColors

/**
 * No modifier is passed, so the icon keeps its default size.
 */
internal val BackArrowIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        "Geri",
        tint = BrivotorColors.textPrimary
    )
}
