/*
 * Renders the add-friend card of a lazy friends list: a single-line text field bound to a
 * caller-owned MutableState, and a send button. Every keystroke writes straight into addUsername,
 * so the typed text lives exactly as long as the caller keeps that state. On press the text is
 * trimmed and one leading "@" is dropped; a non-empty result is passed to vm.friendAction with the
 * "send" action, and then the field is cleared.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.viewmodel.AppViewModel

/**
 * addUsername is read and written here but owned by the caller, which decides whether the draft
 * survives leaving the screen.
 */
internal class AddFriendCard(
    private val vm: AppViewModel,
    private val addUsername: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = BrivotorColors.bgSurface,
            tonalElevation = 0.dp,
            border = BorderStroke(1.dp, BrivotorColors.border),
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Arkadaş Ekle", color = BrivotorColors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = addUsername.value,
                        onValueChange = { addUsername.value = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        placeholder = { Text("@kullanıcı_adı") },
                        shape = RoundedCornerShape(10.dp),
                        colors = brivotorFieldColors(),
                    )
                    // The button is enabled while the raw text is non-blank, yet the cleaned name
                    // can still be empty: for input "@" the check passes, trimming and prefix
                    // removal leave "", and the click does nothing.
                    BrivotorButton(
                        text = "Gönder",
                        onClick = {
                            // Accept the name with or without a leading "@"
                            val uname = addUsername.value
                                .trim()
                                .removePrefix("@")
                            if (uname.isNotEmpty()) {
                                vm.friendAction("send", uname)
                                // Clearing happens only after a send, so input that cleans down to
                                // nothing, such as " @ ", stays in the field.
                                addUsername.value = ""
                            }
                        },
                        height = 50.dp,
                        primary = true,
                        icon = Icons.Default.PersonAdd,
                        enabled = addUsername.value.isNotBlank(),
                    )
                }
            }
        }
    }
}
