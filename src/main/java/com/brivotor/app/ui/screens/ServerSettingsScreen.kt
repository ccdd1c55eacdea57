/*
 * Shows the management screen for the server whose id matches the active server id in the UI
 * state, built from a header, a horizontally scrolling strip of tab chips and a content area. The
 * tab index is local UI state: tapping a chip writes the index and the content area recomposes to
 * draw the matching tab. The view model is used both to close the screen and, passed down, by most
 * tab bodies. The back arrow and the system back gesture both close the screen through the same
 * call.
 */
package com.brivotor.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorSegmentChip
import com.brivotor.app.ui.theme.ServerSettingsPrimaumCard
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

// Full-screen server settings: a header, a row of tab chips and the content of the selected tab.
// Closes the settings when the active server can no longer be found.
@Composable
fun ServerSettingsFullScreen(
    state: AppUiState,
    model: AppViewModel
) {
    // Looks up the active server in the list. When none matches, the close call runs during
    // composition and the early return draws nothing, so every later line may assume a non-null
    // server.
    val server = state.servers.firstOrNull { it.id == state.activeServerId } ?: run {
        model.openServerSettings(false)
        return
    }
    // Routes the system back gesture to the same close call as the header arrow. Without it, back
    // would leave the screen through whatever handler sits outside.
    BackHandler {
        model.openServerSettings(false)
    }

    // Holds the selected tab index across recompositions, starting at 0, the first tab. Because it
    // is only remembered, it resets whenever this composable leaves composition.
    val selectedTab = remember { mutableIntStateOf(0) }
    // The position of each label is the index the content switch below matches on. With eleven
    // labels, indices 0 to 10 all have a branch. Reordering or inserting a label without changing
    // the switch shows the wrong body under a chip.
    val adminTabs = listOf("Genel", "Primaum", "Kanallar", "Roller", "Üyeler", "Davetler", "Yasaklılar", "Botlar", "Emojiler", "AutoMod", "Denetim Kaydı")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrivotorColors.bgApp)
            .systemBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header Area
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { model.openServerSettings(false) }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Geri") }
            BrivotorAvatar(server.iconUrl, server.name, 34.dp, cornerRadius = 14.dp)
            Column(modifier = Modifier.weight(1f)) {
                Text(server.name, fontSize = 15.5.sp, fontWeight = FontWeight.ExtraBold, color = BrivotorColors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("Sunucu Ayarları Stüdyosu", fontSize = 11.5.sp, color = BrivotorColors.textSecondary)
            }
        }

        // Sekmeler Listesi Kaydırılabilir Row Formatı
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Each chip is selected only when its index equals the stored one, and tapping it
            // stores that index.
            adminTabs.forEachIndexed { index, tabName ->
                BrivotorSegmentChip(
                    label = tabName,
                    selected = selectedTab.intValue == index,
                    onClick = { selectedTab.intValue = index }
                )
            }
        }

        HorizontalDivider(color = BrivotorColors.border)

        // Tab Bazlı İçerik Renderer
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Indices with no branch would leave the box empty. The chips only ever store 0 to 10.
            when (selectedTab.intValue) {
                0 -> ServerOverviewTab(server, state, model)
                1 -> {
                    // This tab wraps its card in its own vertically scrolling, padded column.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The active subscription is passed only when its server id equals this
                        // server's id. Otherwise the card gets null, for example when the user's
                        // subscription belongs to another server.
                        ServerSettingsPrimaumCard(
                            server = server,
                            activeSub = state.activePrimaumInfo?.takeIf { it.serverId == server.id }
                        )
                    }
                }
                // These tab bodies receive the whole state and the model rather than the resolved
                // server.
                2 -> ServerChannelsManageTab(state, model)
                3 -> ServerRolesManageTab(state, model)
                4 -> ServerMembersManageTab(state, model)
                5 -> ServerInvitesManageTab(state, model)
                6 -> ServerBansManageTab(state, model)
                7 -> ServerBotsManageTab(state, model)
                8 -> ServerEmojisManageTab(state, model)
                9 -> ServerAutoModManageTab(state, model)
                // The audit log gets only the state and no model.
                10 -> ServerAuditLogTab(state)
            }
        }
    }
}
