/*
 * Frames the active call overlay as a fixed-width card and leaves all content to CallOverlayContent.
 * Every parameter is passed through unchanged, so this panel owns only the card's size, shape,
 * colour, shadow and border.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivotor.app.model.DmCallState
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

@Composable
internal fun CallOverlayPanel(
    activeDmCall: DmCallState?,
    vm: AppViewModel,
    miniPanelExpanded: MutableState<Boolean>,
    callTitle: String,
    callSubtitle: String,
    popupMembers: List<MiniPopupVoiceMember>,
    animateFrames: Boolean,
    state: AppUiState,
    isSpeakerOn: State<Boolean>
) {
    Surface(
        modifier = Modifier.width(302.dp),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFF191919),
        tonalElevation = 0.dp,
        shadowElevation = 14.dp,
        border = BorderStroke(1.dp, BrivotorColors.border)
    ) {
        // Arguments are positional and must match CallOverlayContent's parameter order; callTitle and
        // callSubtitle share a type, so reordering one signature would silently swap them.
        CallOverlayContent(activeDmCall, vm, miniPanelExpanded, callTitle, callSubtitle, popupMembers, animateFrames, state, isSpeakerOn)
    }
}
