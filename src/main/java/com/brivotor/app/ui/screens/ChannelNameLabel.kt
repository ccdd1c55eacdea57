/*
 * Renders a channel name as a compact white, bold, single-line label prefixed with a hash sign.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ChannelNameLabel(chName: String) {
    // The padding sits inside the text, so any background the caller draws behind it gets a small
    // margin. Long names stop at one line with an ellipsis.
    Text(
        "#$chName", 
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp), 
        color = Color.White, 
        fontSize = 9.5.sp, 
        fontWeight = FontWeight.Bold, 
        maxLines = 1, 
        overflow = TextOverflow.Ellipsis
    )
}
