/*
 * Builds the server-settings management screens in Jetpack Compose: a join-request section with
 * approve and reject buttons, plus the invites, bans and bots tabs, and a LazyListScope helper
 * that fills the members list. Every composable reads its lists from the shared AppUiState and
 * sends each tap to the shared AppViewModel as a call such as approveJoinRequest(id). Each list
 * row gets a key with a section prefix ("jreq_", "smem_", "inv_", "ban_", "sbot_", "abot_"), so
 * rows from different sections in one LazyColumn do not share keys. populateMembersList emits the
 * join-request header, its rows and the divider, and then the members, in that order.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.model.ServerJoinRequestItem
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

// ═════════════════════════════════════════════════════════════════════════
// JOIN REQUESTS UI
// ═════════════════════════════════════════════════════════════════════════

@Composable
private fun JoinRequestsHeader(
    requests: List<ServerJoinRequestItem>,
    model: AppViewModel
) {
    // SpaceBetween places the title column at the start and the approve-all button at the far end
    // of the row.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            // The count is the size of the whole list, including already approved or rejected
            // items. For example, one approved and two pending requests show "(3)".
            Text(
                "Bekleyen Başvurular (${requests.size})",
                color = BrivotorColors.textSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "Bu sunucuya katılmak isteyenler — onayladıktan sonra üye olurlar.",
                color = BrivotorColors.textMuted,
                fontSize = 11.sp
            )
        }
        // The approve-all button appears only when at least one item has a status exactly equal to
        // "pending". A list that holds only decided requests shows the header without the button.
        val hasPending = requests.any { it.status == "pending" }
        if (hasPending) {
            // clip comes before background and border so both follow the rounded shape. clickable
            // comes before padding so the padded area is also tappable.
            Box(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(BrivotorColors.online.copy(alpha = 0.15f))
                    .border(1.dp, BrivotorColors.online.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                    .clickable { model.approveAllPendingJoinRequests() }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("Tümünü Onayla", color = BrivotorColors.online, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun JoinRequestRow(item: ServerJoinRequestItem, model: AppViewModel) {
    // Only the exact string "pending" turns on the action buttons. Every other status shows the
    // read-only label instead.
    val isPending = item.status == "pending"
    // Any status other than "approved" or "rejected" falls to the idle color. A value such as
    // "pending" only ever reaches this label when isPending is false, so the label appears only
    // for unknown statuses.
    val statusColor = when (item.status) {
        "approved" -> BrivotorColors.online
        "rejected" -> BrivotorColors.dnd
        else -> BrivotorColors.idle
    }
    // This mirrors the color mapping above, so unknown statuses are labelled "Bekliyor" without
    // the pending buttons.
    val statusLabel = when (item.status) {
        "approved" -> "Onaylandı"
        "rejected" -> "Reddedildi"
        else -> "Bekliyor"
    }

    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(BrivotorColors.bgSurface)
            .border(1.dp, BrivotorColors.border, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Avatar
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(17.dp))
                .background(Brush.linearGradient(listOf(BrivotorColors.textSecondary, BrivotorColors.accentWhite))),
            contentAlignment = Alignment.Center
        ) {
            // A non-null avatar URL is loaded by Coil's AsyncImage, cropped to the same circle as
            // the box. Otherwise the user's initial is drawn on the brand-to-accent gradient.
            if (item.avatarDataUrl != null) {
                AsyncImage(
                    model = item.avatarDataUrl,
                    contentDescription = "Avatar",
                    modifier = Modifier.fillMaxSize()
                        .clip(RoundedCornerShape(17.dp)),
                    contentScale = ContentScale.Crop
                )
            } else {
                Text(
                    item.initial,
                    color = BrivotorColors.bgApp, fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
            }
        }
        // This fixed gap keeps the avatar apart from the weighted info column, which takes all
        // remaining width.
        Spacer(Modifier.width(8.dp))

        // Kullanıcı bilgisi
        Column(Modifier.weight(1f)) {
            // The nickname is preferred when present. A null nickname falls back to the username,
            // which also appears on the next line with an "@" prefix.
            Text(
                item.nickname ?: item.username,
                color = BrivotorColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
            )
            Text(
                "@${item.username}",
                color = BrivotorColors.textMuted, fontSize = 10.sp
            )
            // The message line is skipped when the message is null, empty or whitespace only.
            if (!item.message.isNullOrBlank()) {
                // The text keeps at most 60 characters and adds "..." only when it was cut. For
                // example, a 75-character message shows its first 60 characters followed by "...".
                // maxLines and Ellipsis may shorten it further if the row is narrower.
                Text(
                    "💬 ${item.message.take(60)}${if (item.message.length > 60) "..." else ""}",
                    color = BrivotorColors.textSecondary, fontSize = 10.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }

        Spacer(Modifier.width(6.dp))

        // Durum / Aksiyonlar
        if (isPending) {
            // Both buttons send only item.id to the view model. The row itself does not change
            // until new state arrives.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Onayla
                Box(
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(BrivotorColors.online.copy(alpha = 0.15f))
                        .border(1.dp, BrivotorColors.online.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                        .clickable { model.approveJoinRequest(item.id) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Onayla", color = BrivotorColors.online, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
                // Reddet
                Box(
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(BrivotorColors.dnd.copy(alpha = 0.15f))
                        .border(1.dp, BrivotorColors.dnd.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                        .clickable { model.rejectJoinRequest(item.id) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Reddet", color = BrivotorColors.dnd, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        } else {
            // Durum etiketi
            Box(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(statusColor.copy(alpha = 0.12f))
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            ) {
                Text(statusLabel, color = statusColor, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun JoinRequestsDivider(state: AppUiState) {
    // While join requests are loading, this item renders nothing, so the divider appears only
    // after loading ends.
    if (state.joinRequestsLoading) return
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The two rules share weight 1f, so they split the width left by the label equally and
        // keep the label centered.
        Box(Modifier.weight(1f).height(1.dp).background(BrivotorColors.border))
        Text(
            "  Üye Listesi  ",
            color = BrivotorColors.textMuted, fontSize = 10.sp,
            modifier = Modifier.padding(horizontal = 6.dp)
        )
        Box(Modifier.weight(1f).height(1.dp).background(BrivotorColors.border))
    }
}

// ── Tab: Davetler ────────────────────────────────────────────────────
@Composable
private fun ServerInvitesManageTab(
    state: AppUiState,
    model: AppViewModel
) {
    // The context is read once during composition and passed to each invite row.
    val context = LocalContext.current
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            InvitesHeader(model)
        }
        // The key joins the invite id and its code. Lazy list keys must be unique, so two invites
        // with the same id and code would clash.
        items(
            state.serverInvites.size,
            key = { "inv_${state.serverInvites[it].id}_${state.serverInvites[it].code}" }
        ) { idx ->
            InviteRow(state.serverInvites[idx], context, model)
        }
    }
}

// ── Tab: Yasaklı ───────────────────────────────────────────────────
@Composable
private fun ServerBansManageTab(
    state: AppUiState,
    model: AppViewModel
) {
    // An empty ban list shows a centered message in place of an empty list.
    if (state.serverBans.isEmpty()) {
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "Bu sunucuda yasaklı kullanıcı bulunmuyor.",
                color = BrivotorColors.textSecondary
            )
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The key uses the banned user's id, so each row keeps its identity when the list
            // reorders.
            items(
                state.serverBans.size,
                key = { "ban_${state.serverBans[it].userId}" }
            ) { idx ->
                BanRow(state.serverBans[idx], model)
            }
        }
    }
}

// ── Tab: Botlar ────────────────────────────────────────────────────
@Composable
private fun ServerBotsManageTab(
    state: AppUiState,
    model: AppViewModel
) {
    // The list shows bots already in the server first, then a second section for the user's own
    // bots that are not in it yet.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            BotsHeader(state)
        }
        items(
            state.serverBots.size,
            key = { "sbot_${state.serverBots[it].userId}" }
        ) { idx ->
            ServerBotRow(state.serverBots[idx], model)
        }
        // Henüz sunucuda olmayan kendi botlarım
        val addableBots = state.availableMyBotsForServer.filter { !it.inServer }
        // addableBots keeps only entries whose inServer flag is false. Its header and rows are
        // emitted only when at least one remains.
        if (addableBots.isNotEmpty()) {
            item {
                AddableBotsHeader()
            }
            // The "abot_" prefix keeps these keys apart from the "sbot_" keys above, even if one
            // bot appears in both lists.
            items(
                addableBots.size,
                key = { "abot_${addableBots[it].botId}" }
            ) { idx ->
                AddableBotRow(addableBots[idx], model)
            }
        }
    }
}

// ── Helper lambda for members list (used inside LazyColumn scope) ────
private fun LazyListScope.populateMembersList(
    joinRequests: List<ServerJoinRequestItem>,
    state: AppUiState,
    model: AppViewModel,
    roleDropdownUserId: androidx.compose.runtime.MutableState<String?>
) {
    // Bekleyen başvurular bölümü (sadece başvuru varsa göster)
    if (joinRequests.isNotEmpty()) {
        // The header and divider use fixed keys. Their positions stay stable as request rows are
        // added or removed.
        item(key = "jreq_header") {
            JoinRequestsHeader(joinRequests, model)
        }
        // The key combines the request id with the requesting user's id.
        items(
            joinRequests.size,
            key = { "jreq_${joinRequests[it].id}_${joinRequests[it].userId}" }
        ) { idx ->
            JoinRequestRow(joinRequests[idx], model)
        }
        // Ayırıcı satır
        item(key = "jreq_div") {
            // The divider item is always emitted. JoinRequestsDivider itself decides whether to
            // draw anything, based on the loading flag.
            JoinRequestsDivider(state)
        }
    }

    // Members are listed whether or not there are join requests. The same roleDropdownUserId state
    // object is passed to every MemberRow.
    items(
        state.members.size,
        key = { "smem_${state.members[it].id}" }
    ) { idx ->
        MemberRow(state.members[idx], model, roleDropdownUserId)
    }
}
