/*
 * Renders one server's heading row in the emoji grid: an optional rounded server icon, then the
 * server label in capitals with its emoji count. The icon comes from first, the text from label
 * and the count from emojis.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.ServerEmojiItem
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorColors
import java.util.Locale

// Lambda class for BrivotorEmojiPickerSheet in EmojiAndMarkdownComponents.kt

internal class ServerEmojiRowItem(
    private val first: ServerEmojiItem,
    private val label: String,
    private val emojis: List<ServerEmojiItem>,
) {
    @Composable
    operator fun invoke(
        gridScope: LazyGridItemScope,
    ) {
        Row(
            modifier = Modifier
                .padding(
                    start = 0.dp,
                    top = 6.dp,
                    end = 0.dp,
                    bottom = 3.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Copied into a local so the null check smart-casts before isNotBlank is called.
            val serverIconUrl = first.serverIconUrl
            // The icon is drawn only for a non-null, non-blank URL; an empty string or "  " leaves
            // just the text, and spacedBy adds no gap for the missing child.
            if (serverIconUrl != null && serverIconUrl.isNotBlank()) {
                BrivotorAvatar(
                    url = first.serverIconUrl,
                    name = label,
                    size = 18.dp,
                    cornerRadius = 5.dp,
                )
            }
            // Locale.ROOT keeps casing the same on every device; under a Turkish default locale,
            // "i" would otherwise become a dotted capital İ.
            val upperCase = label.uppercase(Locale.ROOT)
            // For label "Gaming" and 12 emojis the text reads "GAMING (12)"; an empty list shows
            // "(0)".
            Text(
                text = "$upperCase (${emojis.size})",
                color = BrivotorColors.textMuted,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}
