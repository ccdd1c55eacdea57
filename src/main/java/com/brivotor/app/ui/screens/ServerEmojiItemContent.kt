/*
 * Draws a bordered card where the user names a new custom server emoji and then opens an image
 * picker. The caller owns both the name state and the picker launcher. Every edit writes the
 * cleaned name into emojiName. The button only launches the picker, so the returned Uri goes to
 * the launcher's own callback. Nothing here clears the name.
 */
package com.brivotor.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.brivotorFieldColors

@Composable
internal fun LazyItemScope.ServerEmojiItemContent(
    picker: ManagedActivityResultLauncher<String, Uri?>,
    emojiName: MutableState<String>,
) {
    // The surface has no tonal elevation, so the 1dp border is what sets the card apart from its
    // surroundings.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = BrivotorColors.bgSurface,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, BrivotorColors.border),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Yeni Özel Emoji Yükle",
                color = BrivotorColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Spaces are replaced on every edit, pasted text included, so "my emoji" is stored
                // as "my_emoji". The weight gives the field whatever row width the button leaves.
                OutlinedTextField(
                    value = emojiName.value,
                    // Emoji names can't contain spaces
                    onValueChange = { emojiName.value = it.replace(" ", "_") },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("emoji_adi") },
                    singleLine = true,
                    colors = brivotorFieldColors(),
                )
                BrivotorButton(
                    text = "Görsel Seç",
                    onClick = { picker.launch("image/*") },
                    // A name of at least two characters is required before picking an image
                    enabled = emojiName.value.length >= 2,
                    primary = true,
                    height = 50.dp,
                )
            }
        }
    }
}
