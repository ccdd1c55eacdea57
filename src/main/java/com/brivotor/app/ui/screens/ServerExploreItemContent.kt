/*
 * Builds the per-index card renderer for the server explore list. It is a composable lambda on
 * LazyItemScope that takes the server at the given index from items and works out membership. It
 * then draws an optional banner and a row with the avatar, name, verification mark, description
 * text, badges and a join/open pill. The pill's handler comes from ServerJoinAction, so the choice
 * between opening and joining is fixed by the membership value computed when the card is composed.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.model.ServerModel
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorFollowPill
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

/**
 * The opt-in is needed because FlowRow is an experimental layout API. The index must be valid for
 * items, so any lazy list using this lambda has to take its item count from the same list. A
 * server counts as joined if its own isJoined flag is true or its id appears in state.servers. For
 * example, isJoined = null with a matching id in state.servers still gives alreadyMember = true.
 * hasBanner is false for a null, empty or whitespace-only bannerUrl.
 */
@OptIn(ExperimentalLayoutApi::class)
internal fun ServerExploreItemContent(
    items: List<ServerModel>,
    state: AppUiState,
    vm: AppViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val srv = items[index]
    val alreadyMember = srv.isJoined == true || state.servers.any { it.id == srv.id }
    val hasBanner = !srv.bannerUrl.isNullOrBlank()

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = BrivotorColors.bgSurface,
        border = BorderStroke(1.dp, BrivotorColors.border),
        tonalElevation = 0.dp,
    ) {
        Column {
            // Without a usable bannerUrl, the 120dp image area is left out entirely rather than
            // drawn empty.
            if (hasBanner) {
                // Placeholder, error and fallback all paint the same elevated colour, so the
                // banner area stays filled while loading and also when loading fails.
                AsyncImage(
                    model = srv.bannerUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp),
                    contentScale = ContentScale.Crop,
                    placeholder = ColorPainter(BrivotorColors.bgElevated),
                    error = ColorPainter(BrivotorColors.bgElevated),
                    fallback = ColorPainter(BrivotorColors.bgElevated),
                    filterQuality = FilterQuality.High,
                )
            }
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ServerAvatar(
                    name = srv.name,
                    emoji = srv.emoji,
                    avatarUrl = srv.iconUrl,
                    size = 52.dp,
                    corner = 14.dp,
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives this text column all the width left after the avatar, spacers
                // and pill. The pill therefore keeps its place however long the name or
                // description is.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(srv.name, fontWeight = FontWeight.Bold, color = BrivotorColors.textPrimary)
                        // isVerified is nullable, so only an explicit true shows the check mark;
                        // null and false both hide it.
                        if (srv.isVerified == true) {
                            Spacer(Modifier.width(6.dp))
                            Box(
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(BrivotorColors.bgActive)
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                            ) {
                                Text("✓", color = BrivotorColors.accentWhite, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                            }
                        }
                    }
                    // Falls back to the description only when subtitle is null; an empty subtitle
                    // is shown as-is. If both are null, the text is empty.
                    Text(
                        srv.subtitle ?: srv.description.orEmpty(),
                        color = BrivotorColors.textMuted,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // FlowRow wraps the badges onto further lines when they do not fit the column
                    // width. Six dp of spacing is kept both between badges and between lines.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        if (srv.isKinky == true) ServerBadge("🔥 +18")
                        if (srv.isLoca) ServerBadge("⭐ LOCA", color = BrivotorColors.gold)
                        if (alreadyMember) ServerBadge("✓ Üyesin", color = BrivotorColors.accentWhite)
                        // A missing post count is shown as 0 rather than hiding the badge.
                        ServerBadge("${srv.memberCount} üye")
                        ServerBadge("${srv.postCount ?: 0} gönderi")
                    }
                }
                Spacer(Modifier.width(10.dp))
                // The label and the isFollowing look both follow alreadyMember, as does the
                // handler built just below. The minimum width of 72dp keeps the pill from
                // shrinking when its label is short.
                BrivotorFollowPill(
                    label = if (alreadyMember) "Aç" else "Katıl",
                    isFollowing = alreadyMember,
                    onClick = ServerJoinAction(alreadyMember, vm, srv),
                    modifier = Modifier.widthIn(min = 72.dp),
                )
            }
        }
    }
}
