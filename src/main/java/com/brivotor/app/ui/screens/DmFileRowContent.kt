/*
 * Draws one file result row for DM search: a rounded tile with a file icon, a text column with the
 * file name and a sender-and-time line, and a download button when the URL is not blank. It emits
 * the Row between optional trace markers.
 */
package com.brivotor.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.R
import com.brivotor.app.model.ChatMessage
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.formatMessageDateAndTime

internal class DmFileRowContent(private val fileUrl: String, private val context: Context, private val fileName: String, private val message: ChatMessage) {
  @Composable
  operator fun invoke() {
    run {
      if (isTraceInProgress()) {
        traceEventStart(-2015022817, 0, -1,
            "com.brivotor.app.ui.screens.DmUniversalSearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServerSearchAndInboxScreens.kt:1727)")
      }
      Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.CenterVertically) {
        // Captured so the download action built below can receive the Row scope.
        val rowScope = this
        Surface(modifier = Modifier.size(40.dp), shape = RoundedCornerShape(10.dp), color = BrivotorColors.bgHover) {
          IconFile(size = 20.dp, color = BrivotorColors.accentWhite)
        }
        // weight(1f) gives the text column the width left after the tile and button, so long names
        // are ellipsized instead of pushing the button out.
        Column(modifier = Modifier.weight(1.0f)) {
          Text(text = fileName, color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, overflow =
              TextOverflow.Ellipsis, maxLines = 1)
          Text(text = "${message.displayName} • ${formatMessageDateAndTime(message.createdAt)}", color =
              BrivotorColors.textSecondary, fontSize = 11.5.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // The download button is only shown when the file has a URL.
        if (fileUrl.isNotBlank()) {
          // Keyed on context and fileUrl only, so the action is rebuilt when either changes.
          IconButton(onClick = remember(context, fileUrl) { DmFileDownloadAction(rowScope, context, fileUrl) }, modifier =
              Modifier.size(34.dp)) {
            Icon(painter = painterResource(R.drawable.ic_download_symbol), contentDescription = "Download")
          }
        }
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
