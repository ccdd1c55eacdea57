/*
 * Keeps two composable lambdas that draw 19 dp call icons: a hang-up icon tinted Dnd and an answer
 * icon tinted Online, each with a screen-reader description.
 */
package com.brivotor.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brivotor.app.ui.theme.BrivotorColors

/**
 * Each lambda exists once here and is shared by every caller; since the fields are var,
 * reassigning one changes all later uses.
 */
internal object CallActionIcons {

    // Decline-call icon
    internal var declineIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.CallEnd,
            contentDescription = "Reddet",
            modifier = Modifier.size(19.dp),
            tint = BrivotorColors.dnd
        )
    }

    // Answer-call icon
    internal var answerIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Call,
            contentDescription = "Yan\u0131tla",
            modifier = Modifier.size(19.dp),
            tint = BrivotorColors.online
        )
    }
}
