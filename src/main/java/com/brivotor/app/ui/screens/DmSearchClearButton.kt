/*
 * Draws a small close icon button that empties a search query held in caller-owned MutableState,
 * so anything reading that state recomposes with an empty string.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DmSearchClearButton(
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // remember has no keys, so the lambda keeps the query state captured on the first
        // composition at this call site.
        val onClick = remember { { query.value = "" } }
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(28.dp),
        ) {
            Icon(Icons.Default.Close, contentDescription = null)
        }
    }
}
