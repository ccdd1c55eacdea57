/*
 * Two private Compose tabs for server management: one lists server emojis under an add row, the
 * other edits five AutoMod flags and saves them. Both read AppUiState and keep edits in local
 * remembered state until an action hands them to AppViewModel. For emojis that action is an upload
 * started from a file picker. For AutoMod it is the save button. The emoji name state is shared by
 * the add row and the picker callback, so the upload uses whatever name is typed when the picker
 * returns.
 */
package com.brivotor.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

@Composable
private fun ServerEmojisManageTab(state: AppUiState, model: AppViewModel) {
    // The MutableState holder is kept, not only its delegate, so emojiAddRow and the picker
    // callback read and write the same value.
    val newEmojiName = remember { mutableStateOf("") }
    var newEmojiName_v by newEmojiName
    // Uploads the picked image under the typed name, then clears the name field.
    val emojiFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), onResult = { uri: Uri? ->
        if (uri != null && newEmojiName_v.isNotBlank()) {
            // Reached only with a non-null uri and a non-blank name. A cancelled pick or an empty
            // name uploads nothing and leaves the field as typed.
            model.uploadServerEmoji(newEmojiName_v, uri)
            newEmojiName_v = ""
        }
    })
    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(16.dp)) {
        item {
            emojiAddRow(newEmojiName, emojiFile)
        }
        // Each key is "emo_" plus the emoji id, so a row keeps its identity when the list changes
        // order. Duplicate ids would give duplicate keys, which LazyColumn does not accept.
        items(count = state.serverEmojis.size, key = { i -> "emo_" + state.serverEmojis[i].id }) { index ->
            emojiItemContent(state.serverEmojis, model, index)
        }
    }
}

@Composable
private fun ServerAutoModManageTab(state: AppUiState, model: AppViewModel) {
    // Keyed on state.autoModSettings: when the view model publishes new settings, the local copy
    // resets to them and any unsaved toggles are lost. Otherwise edits survive recomposition.
    val autoModState = remember(state.autoModSettings) { mutableStateOf(state.autoModSettings) }
    var autoModState_v by autoModState
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Sunucu Güvenlik Kalkanları (AutoMod)", color = BrivotorColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        // Each entry pairs a title and subtitle with the current flag and a setter that copies the
        // local settings with one field changed. For example, switching Anti-Spam off sets
        // antiSpam to false and keeps the other four flags.
        val modsList = listOf(
            Triple("Anti-Spam Koruması", "Art arda hızlı mesaj spamını engeller", Pair(autoModState_v.antiSpam) { v: Boolean -> autoModState_v = autoModState_v.copy(antiSpam = v) }),
            Triple("Anti-Raid Kalkanı", "Toplu bot/baskın girişlerini sınırlar", Pair(autoModState_v.antiRaid) { v: Boolean -> autoModState_v = autoModState_v.copy(antiRaid = v) }),
            Triple("Sunucu Davetlerini Engelle", "Diğer sunucu davet linklerini engeller", Pair(autoModState_v.blockInvites) { v: Boolean -> autoModState_v = autoModState_v.copy(blockInvites = v) }),
            Triple("Dış Bağlantıları Engelle", "Sohbette harici URL paylaşımını kapatır", Pair(autoModState_v.blockLinks) { v: Boolean -> autoModState_v = autoModState_v.copy(blockLinks = v) }),
            Triple("Aşırı Büyük Harf (CAPS) Engeli", "Tamamı büyük harfli mesajları filtreler", Pair(autoModState_v.blockCaps) { v: Boolean -> autoModState_v = autoModState_v.copy(blockCaps = v) })
        )
        modsList.forEach { (title, subtitle, toggle) ->
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = BrivotorColors.bgSurface, tonalElevation = 0.dp, border = BorderStroke(1.dp, BrivotorColors.border)) {
                autoModRowContent(toggle, title, subtitle)
            }
        }
        // saveAutoMod receives the same state holder the toggles write to, not the view model's
        // published settings.
        BrivotorButton(text = "AutoMod Ayarlarını Kaydet", onClick = { saveAutoMod(model, autoModState) }, modifier = Modifier.fillMaxWidth(), icon = Icons.Default.Check, primary = true, height = 48.dp)
    }
}
