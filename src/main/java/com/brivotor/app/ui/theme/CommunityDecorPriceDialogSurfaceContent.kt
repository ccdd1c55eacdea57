/*
 * Wraps the decor price dialog body in a full-width, rounded, bordered dark card and forwards
 * every argument unchanged to CommunityDecorPriceDialogContentBody. It keeps no state of its own.
 * The caller supplies the price text state, the already computed price, fee and net amounts, the
 * busy flag and both callbacks, and they all pass straight through to the body.
 */
package com.brivotor.app.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Arguments go to the body by position, so reordering or adding a parameter means changing the
 * call below in the same order. Neighbours of the same type, such as the three Ints or the
 * Booleans, would otherwise swap without a compile error.
 */
@Composable
internal fun CommunityDecorPriceDialogSurfaceContent(
    previewModel: Any?,
    onDismiss: () -> Unit,
    isEditMode: Boolean,
    kindLabel: String,
    isFramePreview: Boolean,
    sampleAvatarUrl: String,
    sampleAvatarFallback: String,
    priceText: MutableState<String>,
    parsedPrice: Int,
    brivotorFee: Int,
    creatorNet: Int,
    isBusy: Boolean,
    onConfirm: (Int) -> Unit,
) {
            // The 20dp horizontal padding insets the card on each side, so a 360dp-wide slot gives
            // a 320dp card. Zero tonal elevation keeps the fixed dark fill from gaining an
            // elevation tint.
            Surface(
                    modifier =
                            Modifier.fillMaxWidth()
                                    .padding(horizontal = 20.dp, vertical = 0.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFF191919),
                    tonalElevation = 0.dp,
                    border = BorderStroke(1.dp, BrivotorColors.border),
                    content = {
                                    CommunityDecorPriceDialogContentBody(
                                            previewModel,
                                            onDismiss,
                                            isEditMode,
                                            kindLabel,
                                            isFramePreview,
                                            sampleAvatarUrl,
                                            sampleAvatarFallback,
                                            priceText,
                                            parsedPrice,
                                            brivotorFee,
                                            creatorNet,
                                            isBusy,
                                            onConfirm
                                    )
                            }
            )
}

/**
 * The price dialog of a community decor item: a preview (a frame is shown around a sample avatar,
 * any other kind as a picture), the price field, the split of the price and the two buttons. The
 * caller parses the price and works out the fee and the creator's share; confirming hands the
 * parsed price back and needs a price above zero.
 */
@Composable
private fun CommunityDecorPriceDialogContentBody(
    previewModel: Any?,
    onDismiss: () -> Unit,
    isEditMode: Boolean,
    kindLabel: String,
    isFramePreview: Boolean,
    sampleAvatarUrl: String,
    sampleAvatarFallback: String,
    priceText: MutableState<String>,
    parsedPrice: Int,
    brivotorFee: Int,
    creatorNet: Int,
    isBusy: Boolean,
    onConfirm: (Int) -> Unit,
) {
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (isEditMode) "$kindLabel Fiyatını Düzenle" else "$kindLabel Satışa Çıkar",
                modifier = Modifier.weight(1f),
                color = BrivotorColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold
            )
            IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                CloseIconDialog(color = BrivotorColors.textMuted, modifier = Modifier.size(15.dp))
            }
        }
        Box(
            modifier = Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(12.dp)).background(BrivotorColors.bgElevated),
            contentAlignment = Alignment.Center
        ) {
            if (isFramePreview) {
                BrivotorAvatar(sampleAvatarUrl, sampleAvatarFallback, 72.dp, previewModel?.toString())
            } else if (previewModel != null) {
                AsyncImage(model = previewModel, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        OutlinedTextField(
            value = priceText.value,
            onValueChange = { priceText.value = it },
            label = { Text("Fiyat (Pricoin)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
            colors = brivotorFieldColors()
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            PriceSplitLine("Fiyat", parsedPrice)
            PriceSplitLine("Brivotor payı", brivotorFee)
            PriceSplitLine("Sana kalan", creatorNet)
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BrivotorButton(text = "Vazgeç", onClick = onDismiss, modifier = Modifier.weight(1f), height = 40.dp)
            BrivotorButton(
                text = if (isBusy) "İşleniyor..." else if (isEditMode) "Fiyatı Kaydet" else "Satışa Çıkar",
                onClick = { onConfirm(parsedPrice) },
                modifier = Modifier.weight(1.4f),
                enabled = !isBusy && parsedPrice > 0,
                primary = true,
                height = 40.dp
            )
        }
    }
}

@Composable
private fun PriceSplitLine(label: String, amount: Int) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = BrivotorColors.textSecondary, fontSize = 12.5.sp)
        Text("$amount Pricoin", color = BrivotorColors.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }
}
