/*
 * Draws a small close icon button that, when tapped, passes the shared search MutableState and an
 * empty string to setEmojiPickerQuery.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lambda class for BrivotorEmojiPickerSheet in EmojiAndMarkdownComponents.kt

internal class SearchClearButton(
    private val searchState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The state object itself is held rather than its text, so every click acts on the current
        // search value instead of the value seen at construction.
        IconButton(
            onClick = { setEmojiPickerQuery(searchState, "") },
            modifier = Modifier
                .size(28.dp),
            content = { Icon(Icons.Default.Close, contentDescription = null) },
        )
    }
}
