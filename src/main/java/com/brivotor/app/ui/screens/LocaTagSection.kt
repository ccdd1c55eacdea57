/*
 * Renders the Loca server tag picker as a titled column whose body depends on the taggable server
 * list. An empty list shows only a hint text. Otherwise a horizontally scrolling row offers a
 * "none" chip followed by one chip per server. Each chip calls `model.equipLocaTag` with its id,
 * with 0 meaning no tag. The highlighted chip is derived from the profile's current tag on every
 * recomposition, so this section keeps no selection state of its own.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import com.brivotor.app.model.ServerModel
import com.brivotor.app.model.UserProfile
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.LocaHexIcon
import com.brivotor.app.viewmodel.AppViewModel

@Composable
fun LocaTagSection(taggableLocaServers: List<ServerModel>, profile: UserProfile, model: AppViewModel) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            LocaHexIcon(18.dp)
            Text("Loca Sunucu Tagı", color = BrivotorColors.textPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.ExtraBold)
        }
        // With no taggable servers, neither the "none" chip nor any server chip is drawn, so an
        // equipped tag cannot be cleared from this section.
        if (taggableLocaServers.isEmpty()) {
            Text(
                "Henüz tag tanımlı bir Loca sunucusunda değilsin. Keşfet sekmesinden bir Loca topluluğuna katılabilirsin.",
                color = BrivotorColors.textSecondary, fontSize = 12.sp,
            )
        } else {
            // The nested tag's server id takes priority over the flat field, with 0 as the
            // fallback. For example, locaTag null with locaTagServerId 7 gives 7, and both null
            // gives 0, which highlights the "none" chip.
            val serverId = profile.locaTag?.serverId ?: profile.locaTagServerId ?: 0
            // Horizontal scrolling lets any number of chips overflow the screen width without
            // wrapping.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The "Hiçbiri" (none) chip
                val noneActive = serverId == 0
                Surface(
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { model.equipLocaTag(0) },
                    shape = RoundedCornerShape(10.dp),
                    color = if (noneActive) BrivotorColors.bgActive else BrivotorColors.bgApp,
                    tonalElevation = 0.dp,
                    border = BorderStroke(1.dp, if (noneActive) BrivotorColors.borderActive else BrivotorColors.border),
                ) { NoLocaTagLabel(serverId = serverId) }
                // Loca serverlar
                taggableLocaServers.forEach { server ->
                    val active = serverId == server.id
                    // A chip is active only when its id equals serverId. A nonzero serverId
                    // missing from the list therefore leaves every chip unhighlighted.
                    Surface(
                        modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { model.equipLocaTag(server.id) },
                        shape = RoundedCornerShape(10.dp),
                        color = if (active) BrivotorColors.bgActive else BrivotorColors.bgApp,
                        tonalElevation = 0.dp,
                        border = BorderStroke(1.dp, if (active) BrivotorColors.borderActive else BrivotorColors.border),
                    ) { ServerTagLabel(server) }
                }
            }
        }
    }
}

/** The "none" chip's text; it reads as chosen while no tag (server id 0) is worn. */
@Composable
private fun NoLocaTagLabel(serverId: Int) {
    Text(
        "Hiçbiri",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
        color = if (serverId == 0) BrivotorColors.textPrimary else BrivotorColors.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** A server chip: its tag icon and tag, with the server's name under them. */
@Composable
private fun ServerTagLabel(server: ServerModel) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            server.locaTagIconUrl?.let { AsyncImage(model = it, contentDescription = null, modifier = Modifier.size(14.dp)) }
            Text(server.locaTag.orEmpty(), color = BrivotorColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        }
        Text(server.name, color = BrivotorColors.textMuted, fontSize = 10.sp, maxLines = 1)
    }
}
