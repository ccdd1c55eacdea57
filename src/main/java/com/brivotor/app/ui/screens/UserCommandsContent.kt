/*
 * Renders a padded Compose column with a heading and one full-width button per command definition,
 * each labelled with the bot name and command name. Pressing a button hands the command and the
 * member's id to the view model, then calls the dismiss callback. Nothing is stored here, and
 * buttons follow the list's order.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.MemberModel
import com.brivotor.app.model.SlashCommandDef
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppViewModel

// Lists the user's app commands; each one runs against the member and closes the sheet.
@Composable
internal fun MemberUserCommands(
    userCommands: List<SlashCommandDef>, vm: AppViewModel, member: MemberModel, onDismiss: () -> Unit
) {
    // The 6.dp spacing applies between the heading and every button.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("UYGULAMA KOMUTLARI", color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
        // An empty list leaves only the heading visible.
        userCommands.forEach { def ->
            BrivotorButton("${def.botName} \u2022 ${def.name}", {
                // The command is triggered before onDismiss runs, inside the same click handler.
                vm.triggerContextCommand(true, def, member.id)
                onDismiss()
            }, Modifier.fillMaxWidth(), Icons.Default.SmartToy, height = 40.dp)
        }
    }
}
