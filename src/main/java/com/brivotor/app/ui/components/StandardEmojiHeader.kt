/*
 * Renders the header row above the standard-emoji grid as small, bold, muted text. The count in
 * the header is the size of the list passed in at construction. Because that list is captured
 * once, a new filter result needs a new instance before the count changes.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivotor.app.ui.theme.BrivotorColors

// Section header for the standard emojis, showing how many match the filter
internal class StandardEmojiHeader(private val filteredStandard: List<StandardEmojiDef>) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
    ) {
        // If the filter matches 12 entries, the header ends in (12). An empty result still shows
        // the header, with (0).
        Text(
            text = "STANDART EMOJ\u0130LER (${filteredStandard.size})",
            color = BrivotorColors.textMuted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
        )
    }
}
