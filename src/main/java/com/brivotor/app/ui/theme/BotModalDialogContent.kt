/*
 * Renders a bot-defined form as a scrollable column with a title row and close button, one
 * labelled text field per modal field, an optional error line, and cancel and submit buttons. The
 * caller owns both the field text, held in values and keyed by customId, and validationError, so
 * both survive recomposition and stay readable from outside. Typing writes straight into the map.
 * Submit checks the fields in declaration order, stops at the first failure, and hands a copy of
 * the map to onSubmit only when every field passes.
 */
package com.brivotor.app.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.BotModalDef

@Composable
fun BotModalDialogContent(
    modal: BotModalDef,
    onDismiss: () -> Unit,
    values: SnapshotStateMap<String, String>,
    validationError: MutableState<String?>,
    onSubmit: (Map<String, String>) -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(18.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = modal.title,
                color = BrivotorColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }

        for (field in modal.fields) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = field.label + if (field.required) " *" else "",
                    color = BrivotorColors.textPrimary,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // A field with no entry yet shows as empty; its key appears in the map only once
                // the user types.
                val cur = values[field.customId].orEmpty()
                // An edit longer than maxLength is dropped whole rather than cut, so with
                // maxLength 4 and "abcd" present, pasting "ef" leaves "abcd". The callback is
                // remembered per field and map so it is not rebuilt on every recomposition. Style
                // 2 gives a field of 3 to 6 lines; any other style is single-line.
                OutlinedTextField(
                    value = cur,
                    onValueChange = remember(field, values) {
                        { next: String ->
                            if (next.length <= field.maxLength) values[field.customId] = next
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(field.placeholder.orEmpty()) },
                    singleLine = field.style != 2,
                    minLines = if (field.style == 2) 3 else 1,
                    maxLines = if (field.style == 2) 6 else 1,
                    shape = RoundedCornerShape(10.dp),
                    colors = brivotorFieldColors(),
                )
            }
        }

        // The error line shows only while validationError is non-null; nothing here clears it once
        // set.
        validationError.value?.let { err ->
            Text(err, color = BrivotorColors.dnd, fontSize = 12.sp)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onDismiss) { Text("Vazgeç") }
            Spacer(Modifier.width(8.dp))
            BrivotorButton(
                text = "Gönder",
                onClick = remember(modal, values, onSubmit) {
                    // Values are trimmed before checking, so "   " in a required field counts as
                    // empty. minLength applies only to non-empty values: with minLength 3, "ab"
                    // fails but a blank optional field passes. Only the first failing field's
                    // message is shown.
                    submit@{
                        // Basic validation
                        for (f in modal.fields) {
                            val v = values[f.customId].orEmpty().trim()
                            if (f.required && v.isEmpty()) {
                                validationError.value = "${f.label} alanı zorunludur."
                                return@submit
                            }
                            if (v.isNotEmpty() && f.minLength > 0 && v.length < f.minLength) {
                                validationError.value =
                                    "${f.label} en az ${f.minLength} karakter olmalıdır."
                                return@submit
                            }
                        }
                        // toMap copies the snapshot map, so later edits do not change what
                        // onSubmit received; the values are passed untrimmed.
                        onSubmit(values.toMap())
                    }
                },
                primary = true,
                height = 40.dp,
            )
        }
    }
}
