/*
 * The developer portal, reached from app settings: the bot applications the user owns, a form to
 * create one, the one-time display of a new token, and per bot a token regeneration and a delete.
 */
package com.brivotor.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

@Composable
fun DeveloperPortalScreen(state: AppUiState, vm: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val bName = remember { mutableStateOf("") }
    val bUser = remember { mutableStateOf("") }
    val bDesc = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { vm.loadOwnedBots() }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(BrivotorColors.bgApp).systemBarsPadding()) {
        PageHeader("Geliştirici Portalı", onBack)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            state.newlyGeneratedBotToken?.let { tok ->
                item(key = "token") { DeveloperBotTokenCard(tok, context, vm) }
            }
            item(key = "create") {
                if (creating.value) {
                    DeveloperBotCreateForm(vm, bName, bUser, bDesc, creating)
                } else {
                    BrivotorButton("Yeni Bot Uygulaması", { creating.value = true }, modifier = Modifier.fillMaxWidth(), icon = Icons.Default.Add, primary = true)
                }
            }
            item(key = "title") {
                Text("BOTLARIM (${state.ownedBots.size})", color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
            }
            if (state.ownedBots.isEmpty()) {
                item(key = "empty") {
                    Text("Henüz bir bot uygulaman yok.", color = BrivotorColors.textSecondary, fontSize = 12.sp)
                }
            }
            items(state.ownedBots, key = { "bot:${it.id}" }) { bot ->
                Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), BrivotorColors.bgSurface, border = BorderStroke(1.dp, BrivotorColors.border)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            AsyncImage(model = bot.avatarUrl, contentDescription = null, modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)))
                            Column(Modifier.weight(1f)) {
                                Text(bot.name, color = BrivotorColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text("@${bot.username} • Client ID: ${bot.clientId}", color = BrivotorColors.textMuted, fontSize = 11.sp)
                            }
                        }
                        if (bot.description.isNotBlank()) Text(bot.description, color = BrivotorColors.textSecondary, fontSize = 12.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            BrivotorButton("Token Yenile", RegenerateBotTokenAction(vm, bot), modifier = Modifier.weight(1f), height = 36.dp)
                            BrivotorButton("Botu Sil", DeleteOwnedBotAction(vm, bot), modifier = Modifier.weight(1f), danger = true, height = 36.dp)
                        }
                    }
                }
            }
        }
    }
}
