/*
 * Draws one participant tile in a lazy voice-stage grid, picking the participant by index from the
 * held list. invoke derives screen-share, watched and speaking flags once and passes the same
 * values to both the click action and the row content, so both always agree. Reading publications
 * and activeVideoStreams through State makes the tile recompose when either changes.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brivotor.app.model.VoiceParticipant
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.MemberThemeRowSurface
import com.brivotor.app.viewmodel.AppViewModel

internal class VoiceStageGridItem(
    private val items: List<VoiceParticipant>,
    private val myId: Int,
    private val watchedUid: Int,
    private val vm: AppViewModel,
    private val publications: State<Map<String, *>>,
    private val activeVideoStreams: State<Set<String>>,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be within items, or the list access throws.
        val participant = items[index]
        // A remote participant counts as sharing if flagged, published or already streaming a ":screen" track
        val isScreenShare = participant.userId != myId &&
                (participant.isScreenSharing ||
                 publications.value.containsKey("${participant.userId}:screen") ||
                 activeVideoStreams.value.contains("${participant.userId}:screen"))
        val isWatched = watchedUid == participant.userId
        // A muted participant never gets the speaking border, even if flagged as speaking.
        val isSpeaking = participant.isSpeaking && !participant.isMuted
        val borderShape = RoundedCornerShape(16.dp)
        // Any positive watchedUid shrinks every tile from 172 to 136 dp, not just the watched one.
        // The click lambda is remembered on its four inputs, so it is rebuilt only when one of
        // them changes.
        MemberThemeRowSurface(
            themeUrl = participant.memberThemeUrl,
            modifier = Modifier
                .fillMaxWidth()
                .height(if (watchedUid > 0) 136.dp else 172.dp)
                .then(if (isSpeaking) Modifier.border(1.5.dp, BrivotorColors.online, borderShape) else Modifier),
            shape = borderShape,
            enableTouchGlow = true,
            onClick = remember(isScreenShare, isWatched, vm, participant) {
                { memberClickAction(isScreenShare, isWatched, vm, participant) }
            },
        ) {
            VoiceStageMemberTile(
                isSharer = isScreenShare,
                isCurrentlyWatched = isWatched,
                participant = participant,
                watchedUid = watchedUid,
                speakingGlow = isSpeaking,
            )
        }
    }
}
