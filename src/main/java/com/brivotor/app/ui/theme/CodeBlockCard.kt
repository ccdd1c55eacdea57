/*
 * A fenced code block of a message: a header with the language and a copy button over the code in
 * a monospace font that scrolls sideways instead of wrapping.
 */
package com.brivotor.app.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The copy button puts the code on the clipboard, then calls onCopy (e.g. for a toast). */
@Composable
fun CodeBlockCard(lang: String, code: String, onCopy: () -> Unit) {
    val context = LocalContext.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = BrivotorColors.bgElevated,
        border = BorderStroke(1.dp, BrivotorColors.border),
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 4.dp, top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(lang.ifBlank { "kod" }, color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Surface(
                    onClick = {
                        copyText(context, code)
                        onCopy()
                    },
                    shape = RoundedCornerShape(6.dp),
                    color = BrivotorColors.bgElevated,
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.ContentCopy, contentDescription = null, tint = BrivotorColors.textSecondary, modifier = Modifier.size(13.dp))
                        Text("Kopyala", color = BrivotorColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Text(
                code,
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(start = 10.dp, end = 10.dp, bottom = 10.dp, top = 2.dp),
                color = BrivotorColors.textPrimary,
                fontSize = 12.5.sp,
                fontFamily = FontFamily.Monospace,
                softWrap = false,
            )
        }
    }
}
