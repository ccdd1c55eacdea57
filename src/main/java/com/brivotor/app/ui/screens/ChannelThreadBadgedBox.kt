/*
 * Draws a forum icon with a small badge counting the channel's forum threads that are not
 * archived.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivotor.app.model.ChannelModel
import com.brivotor.app.ui.theme.BrivotorColors

@Composable
internal fun ChannelThreadBadgedBox(liveOpenCh: ChannelModel) {
    // The count is computed inside the badge slot, so it reads liveOpenCh each time that slot
    // composes.
    BadgedBox(badge={
        // Badge shows the number of non-archived forum threads
        val activeThCnt=liveOpenCh.forumThreads.count{!it.archived}
        if(activeThCnt>0) Badge(containerColor=BrivotorColors.bgActive,contentColor=Color.White){Text(activeThCnt.toString(),fontSize=9.sp)}
    }){Icon(Icons.Default.Forum,"Threads",Modifier.size(20.dp))}
}
