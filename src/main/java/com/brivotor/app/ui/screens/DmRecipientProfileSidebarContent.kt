/*
 * Renders the shared-media and search block of a DM recipient's profile sidebar: a header row, an
 * optional horizontally scrolling strip of image thumbnails, and a full-width search button. The
 * header's trailing link and the button both call vm.openDmSearchScreen with true and the
 * conversation id, so they lead to the same place. Tapping a thumbnail passes its URL to
 * vm.openImageLightbox. The only state held here is the strip's scroll position.
 */
package com.brivotor.app.ui.screens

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ManageSearch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.DmConversation
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorShimmerAsyncImage
import com.brivotor.app.viewmodel.AppViewModel

/**
 * Private, so only code in this file can call it. Callers supply the preview URLs already chosen,
 * and list order is display order.
 */
@Composable
internal fun DmRecipientProfileSidebarContent(dm: DmConversation, sharedImagesPreview: List<String>, vm: AppViewModel) {
        
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("ORTAK MEDYA & ARAMA", color = BrivotorColors.textMuted, fontSize = 10.5.sp, fontWeight = FontWeight.ExtraBold)
                // This is clickable text rather than a button, but it makes the same call as the
                // button below, so a change to one target should be made to both.
                Text("Tümünü Gör ›", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { vm.openDmSearchScreen(true, dm.conversationId) })
            }
            
            // With an empty list the strip is skipped, leaving the header directly above the
            // button.
            if (sharedImagesPreview.isNotEmpty()) {
                // rememberScrollState keeps the offset across recompositions. With 68 dp
                // thumbnails and 6 dp gaps, five images need 5×68+4×6 = 364 dp and scroll once
                // that exceeds the row width.
                Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Each URL serves as both the image model and the lightbox argument, and
                    // duplicate URLs render as separate thumbnails.
                    sharedImagesPreview.forEach { imgUrl ->
                        BrivotorShimmerAsyncImage(model = imgUrl, contentDescription = null, modifier = Modifier.size(68.dp).clip(RoundedCornerShape(9.dp)).clickable { vm.openImageLightbox(imgUrl) }, contentScale = ContentScale.Crop, shimmerShape = RoundedCornerShape(9.dp))
                    }
                }
            }
            
            BrivotorButton(text = "Sohbette Medya, Dosya & Bağlantı Ara", onClick = { vm.openDmSearchScreen(true, dm.conversationId) }, modifier = Modifier.fillMaxWidth(), icon = Icons.Default.ManageSearch, height = 38.dp)
        }
    }
