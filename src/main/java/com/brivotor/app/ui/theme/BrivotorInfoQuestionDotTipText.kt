/*
 * Renders a tip string as small text in the primary text colour, padded 11dp sideways and 8dp
 * vertically inside whatever container the caller provides.
 */
package com.brivotor.app.ui.theme

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun BrivotorInfoQuestionDotTipText(tip: String) {
    // The 16sp line height is larger than the 11.5sp font, which spaces out lines when the tip
    // wraps.
    Text(
        modifier = Modifier.padding(horizontal = 11.dp, vertical = 8.dp),
        text = tip,
        color = BrivotorColors.textPrimary,
        fontSize = 11.5.sp,
        lineHeight = 16.sp,
    )
}
