/*
 * Renders an editor for a short uppercase tag plus a horizontally scrolling picker of tag icons.
 * The class holds two caller-owned MutableState holders and a read-only AppUiState. Invoking it as
 * a composable reads and writes those holders, so the caller sees each edit and selection at once,
 * and recomposition follows their changes. Each entry in state.locaTagIcons is turned into a URL,
 * compared with the selected entry, and drawn as a bordered tile.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivotor.app.model.resolveOptionalMediaUrl
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.LocaHexIcon
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.viewmodel.AppUiState

/**
 * This class never initialises or resets locaTag and selectedLocaIcon, so their starting values
 * come from whoever constructs it.
 */
internal class ServerOverviewTabContent(
    val locaTag: MutableState<String>,
    val state: AppUiState,
    val selectedLocaIcon: MutableState<String>,
) {
    /**
     * Because this is operator invoke, an instance is called like a composable function, for
     * example ServerOverviewTabContent(tag, state, icon)().
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                LocaHexIcon(18.dp)
                Text(
                    "Loca Tag Ayarları",
                    color = BrivotorColors.textPrimary,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            Text(
                "Üyelerinizin isimlerinin yanında taşıyabileceği maks. 4 haneli Loca tagı ve simgesi.",
                color = BrivotorColors.textSecondary,
                fontSize = 12.sp,
            )
            // New input longer than four characters is dropped whole rather than truncated, so
            // pasting "abcde" over "ab" leaves "AB". Accepted text is uppercased, so typing "ab"
            // stores "AB".
            OutlinedTextField(
                value = locaTag.value,
                onValueChange = {
                    if (it.length <= 4) locaTag.value = it.uppercase()
                },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text("Loca Tag (Maks 4 Karakter)")
                },
                singleLine = true,
                colors = brivotorFieldColors(),
            )
            // When the icon list is empty, both the picker heading and the row are skipped,
            // leaving only the text field.
            if (state.locaTagIcons.isNotEmpty()) {
                Text(
                    "Tag Simgesi Seçin",
                    color = BrivotorColors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The scroll state is remembered, so the scroll position survives recomposition
                // while icons wider than the screen stay reachable.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (iconFile in state.locaTagIcons) {
                        // Entries with a path are resolved as media URLs; bare file names live on the tag icon host.
                        val iconUrl =
                            if (iconFile.contains("/")) {
                                // An entry such as "dir/a.png" is resolved this way, while a bare
                                // "a.png" gets the fixed host prefix in the other branch.
                                iconFile.resolveOptionalMediaUrl()
                            } else {
                                "https://app.example/locatags/$iconFile"
                            }
                        // The raw entry is compared, not the resolved URL, so selectedLocaIcon
                        // holds entries exactly as listed. If the same entry appears twice, both
                        // tiles highlight.
                        val isSelected = selectedLocaIcon.value == iconFile
                        // The clip comes before clickable, so the press ripple stays inside the
                        // same 10dp rounded corners the Surface draws.
                        Surface(
                            Modifier
                                .size(44.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable {
                                    // Clicking the tile that is already selected writes the same
                                    // value again, so there is no way to clear the selection here.
                                    selectedLocaIcon.value = iconFile
                                },
                            shape = RoundedCornerShape(10.dp),
                            color = if (isSelected) BrivotorColors.bgActive else BrivotorColors.bgApp,
                            tonalElevation = 0.dp,
                            border = BorderStroke(
                                1.dp,
                                if (isSelected) BrivotorColors.borderActive else BrivotorColors.border
                            ),
                        ) {
                            // Both the resolved URL and the raw entry are passed on for drawing
                            // the tile's content.
                            LocaTagIconContent(
                                iconUrl = iconUrl,
                                iconFile = iconFile,
                            )
                        }
                    }
                }
            }
        }
    }
}
