/*
 * Renders a bordered card inside a lazy list that shows a bot token in monospace text with two
 * actions: copying it to the clipboard with a confirmation toast, or asking the view model to
 * clear it.
 */
package com.brivotor.app.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.copyText
import com.brivotor.app.viewmodel.AppViewModel

@Composable
fun LazyItemScope.DeveloperBotPortalItem(tok: String, context: Context, vm: AppViewModel) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = BrivotorColors.bgSurface,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, BrivotorColors.borderActive)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("YENİ BOT TOKEN (Tek Seferlik Gösterilir)", color = BrivotorColors.online, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
            Text(tok, color = BrivotorColors.textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                BrivotorButton("Tokenı Kopyala", {
                    // copyText runs before the toast is requested, so both happen within the same
                    // click.
                    copyText(context, tok)
                    vm.showToast("Bot token kopyalandı!")
                }, icon = Icons.Default.ContentCopy, primary = true, height = 36.dp)
                // The token is cleared on a single tap, with no confirmation step.
                BrivotorButton("Gizle", { vm.clearDisplayedBotToken() }, height = 36.dp)
            }
        }
    }
}
