/*
 * Shows the heading above the server emoji section of the grid, with the number of custom emojis
 * in filteredCustom in brackets.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.ServerEmojiItem
import com.brivotor.app.ui.theme.BrivotorColors
import androidx.compose.foundation.lazy.grid.LazyGridItemScope

// Lambda class for BrivotorEmojiPickerSheet in EmojiAndMarkdownComponents.kt

internal class ServerEmojiHeader(
    private val filteredCustom: List<ServerEmojiItem>,
) {
    @Composable
    operator fun invoke(
        gridScope: LazyGridItemScope,
    ) {
        // The count is read from filteredCustom.size on each composition, so an empty list reads
        // "(0)"; the heading text is already written in capitals and, unlike ServerEmojiRowItem,
        // is not passed through uppercase.
        Text(
            text = "SUNUCU EMOJİLERİ (${filteredCustom.size})",
            modifier = Modifier
                .padding(
                    vertical = 4.dp,
                ),
            color = BrivotorColors.textMuted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
