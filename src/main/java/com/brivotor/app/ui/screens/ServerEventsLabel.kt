/*
 * Draws the header label for a server's event list, with the event count in parentheses; for three
 * events the text reads "Etkinlikler (3)".
 */
package com.brivotor.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.brivotor.app.model.ServerEventItem
import com.brivotor.app.ui.theme.BrivotorColors

internal class ServerEventsLabel(
    private val events: List<ServerEventItem>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "Etkinlikler (${events.size})",
            color = BrivotorColors.textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
