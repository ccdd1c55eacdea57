/*
 * The title line of the app's dialogs.
 */
package com.brivotor.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brivotor.app.ui.theme.BrivotorColors

@Composable
fun BrivotorDialogTitle(title: String) {
    Text(title, color = BrivotorColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
}
