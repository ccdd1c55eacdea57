/*
 * Renders the body of a dialog that confirms a Pricoin purchase, from values the caller has
 * already worked out: cost, balance, whether the user can afford it, the shortfall and an invite
 * count. The body does no arithmetic of its own and only displays those values. The close icon and
 * the cancel button both call onDismiss. The main button either confirms the purchase or copies an
 * invite link, depending on canAfford. Setting isBusy disables only that main button.
 */
package com.brivotor.app.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pricoin satın alma onayı dialog gövdesi: başlık, önizleme, açıklama,
 * bakiye ve aksiyon butonları.
 */
@Composable
internal fun PricoinPurchaseDialogBody(
    title: String,
    creatorLabel: String,
    cost: Int,
    balance: Int,
    canAfford: Boolean,
    missing: Int,
    neededInv: Int,
    isBusy: Boolean,
    onConfirmPurchase: () -> Unit,
    onCopyInviteLink: () -> Unit,
    onDismiss: () -> Unit,
    previewContent: @Composable () -> Unit
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Başlık + X (Close) row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight(1f) lets the title group take whatever width remains, so a long title is
            // cut off with an ellipsis instead of pushing the 28dp close button out of the row.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                PricoinCoinIcon(size = 20.dp)
                Text(
                    text = title,
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The close button calls the same onDismiss as the cancel button, so both ways of
            // closing the dialog behave the same.
            IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                com.brivotor.app.ui.theme.CloseIconDialog(
                    color = BrivotorColors.textMuted,
                    modifier = Modifier.size(15.dp)
                )
            }
        }

        // Önizleme çerçevesi
        Surface(
            modifier = Modifier.fillMaxWidth().heightIn(min = 86.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFF191919),
            border = BorderStroke(1.dp, BrivotorColors.border)
        ) {
            // The caller fills this slot; heightIn(min = 86.dp) keeps the frame visible even if
            // the preview draws nothing.
            previewContent()
        }

        // Açıklama
        val descText = if (canAfford) {
            "Bu öğeyi" +
                (if (creatorLabel.isNotBlank()) " (Tasarımcı: $creatorLabel)" else "") +
                " $cost Pricoin karşılığında kalıcı olarak hesabınıza açmak istiyor musunuz?"
        } else {
            "Bu öğe" +
                (if (creatorLabel.isNotBlank()) " (Tasarımcı: $creatorLabel)" else "") +
                " için $cost Pricoin gerekiyor. Şu an $missing Pricoin (~$neededInv davet) eksiğiniz var."
        }
        // A blank creatorLabel drops the designer part of the text. When canAfford is false,
        // missing and neededInv are shown exactly as passed and are not checked against cost minus
        // balance. For example, with cost 50 and missing 20 the text names 50 and 20.
        Text(
            text = descText,
            color = BrivotorColors.textSecondary,
            fontSize = 12.5.sp,
            lineHeight = 18.sp
        )

        // Bakiye kutusu
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = Color(0xFF191919),
            border = BorderStroke(1.dp, BrivotorColors.border)
        ) {
            // Only the balance goes into this box; the cost appears in the description and on the
            // button instead.
            BalanceContent(balance = balance)
        }

        // Cevaplar / Aksiyonlar Butonları
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // This button has weight 1f and the next has 1.4f, so after the 8dp gap the main
            // button gets about 58% of the width.
            BrivotorButton(
                text = "Vazgeç",
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                height = 40.dp
            )

            // The label checks isBusy before canAfford, and enabled = !isBusy blocks repeated taps
            // while work is in progress. The click handler still chooses its callback from
            // canAfford alone.
            BrivotorButton(
                text = if (isBusy) "İşleniyor..." else if (canAfford) "$cost Pricoin ile Satın Al" else "Davet Linkimi Kopyala",
                onClick = {
                    if (canAfford) onConfirmPurchase() else onCopyInviteLink()
                },
                modifier = Modifier.weight(1.4f),
                enabled = !isBusy,
                height = 40.dp
            )
        }
    }
}

/** The close mark of a dialog's title row. */
@Composable
internal fun CloseIconDialog(color: Color, modifier: Modifier = Modifier) {
    Icon(Icons.Filled.Close, contentDescription = "Kapat", tint = color, modifier = modifier)
}

/** The balance line of the purchase dialog: label on the left, coin and amount on the right. */
@Composable
internal fun BalanceContent(balance: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Bakiyen", color = BrivotorColors.textSecondary, fontSize = 12.5.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PricoinCoinIcon(16.dp)
            Text("$balance Pricoin", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
