/*
 * Wraps the decor price dialog body in a full-width, rounded, bordered dark card and forwards
 * every argument unchanged to CommunityDecorPriceDialogContentBody. It keeps no state of its own.
 * The caller supplies the price text state, the already computed price, fee and net amounts, the
 * busy flag and both callbacks, and they all pass straight through to the body.
 */
package com.brivotor.app.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Arguments go to the body by position, so reordering or adding a parameter means changing the
 * call below in the same order. Neighbours of the same type, such as the three Ints or the
 * Booleans, would otherwise swap without a compile error.
 */
@Composable
private fun CommunityDecorPriceDialogSurfaceContent(
    previewModel: Any?,
    onDismiss: () -> Unit,
    isEditMode: Boolean,
    kindLabel: String,
    isFramePreview: Boolean,
    sampleAvatarUrl: String,
    sampleAvatarFallback: String,
    priceTextDelegate: MutableState<String>,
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
                                            priceTextDelegate,
                                            parsedPrice,
                                            brivotorFee,
                                            creatorNet,
                                            isBusy,
                                            onConfirm
                                    )
                            }
            )
}
