/*
 * Shows the server audit log tab and holds small helpers that write new values into Compose state
 * holders for the server settings screen. The audit tab reads serverAuditLogs from AppUiState and
 * shows either a centered placeholder or a lazy list of entries. Each setter replaces the whole
 * value of a MutableState or MutableIntState, so any composable reading that state recomposes.
 * Saving auto-moderation reads the current AutoModSettings value and hands it to
 * AppViewModel.saveServerAutoMod.
 */
package com.brivotor.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivotor.app.model.AutoModSettings
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.MemberModel
import com.brivotor.app.model.RoleModel
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

@Composable
private fun ServerAuditLogTab(state: AppUiState) {
    // An empty list shows a centered message across the full area instead of an empty LazyColumn.
    if (state.serverAuditLogs.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Henüz denetim kaydı bulunmuyor.", color = BrivotorColors.textSecondary)
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each key is "aud_" plus the entry id, so rows keep their identity when the list
            // changes; Compose requires keys to be unique, so two entries with the same id would
            // fail.
            items(state.serverAuditLogs, key = { "aud_" + it.id }) { entry ->
                Column {
                    Text(entry.action)
                    Text(entry.userName, color = BrivotorColors.textSecondary)
                }
            }
        }
    }
}

private fun autoModSettingsOf(state: MutableState<AutoModSettings>): AutoModSettings = state.value

private fun setAutoModSettings(state: MutableState<AutoModSettings>, value: AutoModSettings) {
    state.value = value
}

private fun saveAutoModSettings(model: AppViewModel, state: MutableState<AutoModSettings>) {
    // The value is read when the call runs, so whatever setAutoModSettings wrote last is what gets
    // saved.
    model.saveServerAutoMod(autoModSettingsOf(state))
}

private fun setServerSettingsTab(state: MutableIntState, value: Int) {
    // Writing through intValue stores a primitive Int in MutableIntState without boxing.
    state.intValue = value
}

private fun setOverviewText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOverviewDraft(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOverviewNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOverviewInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOverviewExtraInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOverviewFirstNumber(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setOverviewSecondNumber(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setOverviewFirstUri(state: MutableState<Uri>, value: Uri) {
    state.value = value
}

private fun setOverviewSecondUri(state: MutableState<Uri>, value: Uri) {
    state.value = value
}

private fun setChannelSelection(state: MutableState<Pair<ChannelModel, Int>>, value: Pair<ChannelModel, Int>) {
    // The channel and its Int are replaced together in one write, so readers never see one updated
    // without the other.
    state.value = value
}

private fun setSelectedRole(state: MutableState<RoleModel>, value: RoleModel) {
    state.value = value
}

private fun setRoleFirstText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRoleSecondText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedMember(state: MutableState<MemberModel>, value: MemberModel) {
    state.value = value
}

private fun setEmojiDraft(state: MutableState<String>, value: String) {
    state.value = value
}
