/*
 * Draws one row for a shared chat file: a paperclip tile, the file name above a line with sender,
 * channel and time, and a download button when a URL is present. Every value shown comes from the
 * parameters. The only remembered value is the click lambda, which passes the context and URL to
 * downloadFileToDevice.
 */
package com.brivotor.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.remember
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
import com.brivotor.app.ui.theme.formatCompactRelativeTimeTurkish

/**
 * message supplies only the display name and creation time. chName is shown with a '#' prefix.
 */
@Composable
internal fun FileRow(
    message: ChatMessage,
    chName: String,
    fileName: String,
    fileUrl: String,
    context: Context
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A fixed 40dp rounded tile on the hover colour. The Box centres the 18dp paperclip inside
        // it.
        Surface(
            modifier = Modifier.size(40.dp),
            shape = RoundedCornerShape(10.dp),
            color = BrivotorColors.bgHover
        ) {
            Box(contentAlignment = Alignment.Center) {
                // contentDescription is null, so accessibility services treat this icon as
                // decorative.
                Icon(
                    painter = painterResource(id = R.drawable.ic_lucide_paperclip),
                    contentDescription = null,
                    tint = BrivotorColors.accentWhite,
                    modifier = Modifier.size(18.dp)
                )
            }
        }

        // weight(1f) gives this column the width left after the tile, the spacing and the optional
        // button. Long text is therefore clipped instead of pushing the button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            // Kept to one line, so a long file name ends in an ellipsis.
            Text(
                text = fileName,
                color = Color.White,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Joins display name, '#'-prefixed channel and formatted createdAt with bullet
            // separators, for example "name • #general • time". The result is clipped to one line.
            Text(
                text = "${message.displayName} • #$chName • ${formatCompactRelativeTimeTurkish(message.createdAt)}",
                color = BrivotorColors.textSecondary,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // The download button is only shown when the file has a URL.
        if (!fileUrl.isNullOrBlank()) {
            // Keyed on context and fileUrl, so the same lambda instance is reused across
            // recompositions and replaced as soon as either value changes.
            val downloadAction = remember(context, fileUrl) {
                {
                    downloadFileToDevice(context, fileUrl)
                }
            }
            // The 34dp button holds a 16dp icon centred by its Box.
            IconButton(
                onClick = downloadAction,
                modifier = Modifier.size(34.dp)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_lucide_download),
                        contentDescription = "Indir",
                        tint = BrivotorColors.textSecondary,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }
    }
}
