/*
 * The developer portal's two list cards. The first shows a bot token in monospace text with two
 * actions: copying it to the clipboard with a confirmation toast, or asking the view model to
 * clear it. The second has three input fields and a button that submits a new owned bot through
 * the view model. Its field texts and creating flag are MutableState objects owned by the caller,
 * so it reads and writes the caller's state. The button passes the current texts to
 * createOwnedBot, then sets creating to false and empties the three states. That order matters:
 * resetting first would send empty strings.
 */
package com.brivotor.app.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.ui.theme.copyText
import com.brivotor.app.viewmodel.AppViewModel

@Composable
fun LazyItemScope.DeveloperBotTokenCard(tok: String, context: Context, vm: AppViewModel) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = BrivotorColors.bgSurface,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, BrivotorColors.borderActive)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("YENİ BOT TOKEN (Tek Seferlik Gösterilir)", color = BrivotorColors.online, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
            Text(tok, color = BrivotorColors.textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                BrivotorButton("Tokenı Kopyala", {
                    // copyText runs before the toast is requested, so both happen within the same
                    // click.
                    copyText(context, tok)
                    vm.showToast("Bot token kopyalandı!")
                }, icon = Icons.Default.ContentCopy, primary = true, height = 36.dp)
                // The token is cleared on a single tap, with no confirmation step.
                BrivotorButton("Gizle", { vm.clearDisplayedBotToken() }, height = 36.dp)
            }
        }
    }
}

// Form card for creating a new bot application inside the developer portal list.
@Composable
internal fun LazyItemScope.DeveloperBotCreateForm(
    vm: AppViewModel,
    bNameState: MutableState<String>,
    bUserState: MutableState<String>,
    bDescState: MutableState<String>,
    creatingState: MutableState<Boolean>
) {
    // Delegation through getValue and setValue makes each read return the state's value and each
    // assignment write it back, so edits recompose every reader of these states.
    var bName by bNameState
    var bUser by bUserState
    var bDesc by bDescState
    var creating by creatingState
    Surface(
        Modifier.fillMaxWidth(),
        RoundedCornerShape(14.dp),
        BrivotorColors.bgSurface,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, BrivotorColors.border)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                value = bName,
                onValueChange = { bName = it },
                label = { Text("Uygulama Adı") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = brivotorFieldColors()
            )
            OutlinedTextField(
                value = bUser,
                onValueChange = { bUser = it },
                label = { Text("Kullanıcı Adı (https://app.example/kullaniciadi)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = brivotorFieldColors()
            )
            // Unlike the other two fields, this one omits singleLine, so the description may span
            // several lines.
            OutlinedTextField(
                value = bDesc,
                onValueChange = { bDesc = it },
                label = { Text("Açıklama") },
                modifier = Modifier.fillMaxWidth(),
                colors = brivotorFieldColors()
            )
            // Because enabled is always true, the texts go to createOwnedBot exactly as typed,
            // including empty strings.
            BrivotorButton(
                text = "Bot Uygulamasını Oluştur",
                onClick = {
                    // Create the bot, close the form and clear the inputs.
                    vm.createOwnedBot(bName, bUser, bDesc)
                    creating = false
                    bName = ""
                    bUser = ""
                    bDesc = ""
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = true
            )
        }
    }
}
