/*
 * Renders a server-nickname editor: a single-line text field whose text lives in a caller-supplied
 * MutableState, and a save button beside it. Typing writes straight into that state, and a click
 * hands the current text plus the member's id to the view model. The class keeps no state of its
 * own, so the text survives recomposition only because the caller owns it.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.MemberModel
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.viewmodel.AppViewModel

/**
 * The caller creates nicknameInput and can prefill or reset it; this class only reads and writes
 * it.
 */
internal class ServerNicknameContent(
    private val nicknameInput: MutableState<String>,
    private val vm: AppViewModel,
    private val member: MemberModel,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "SUNUCU TAKMA ADI",
                color = BrivotorColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = nicknameInput.value,
                    onValueChange = { nicknameInput.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { NicknameLabel(member) },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = brivotorFieldColors(),
                )

                BrivotorButton(
                    "Kaydet",
                    onClick = { saveNickname(vm, member, nicknameInput) },
                    enabled = true,
                    height = 50.dp,
                )
            }
        }
    }

    /**
     * The only call site passes the class's own fields as these arguments.
     */
    private fun saveNickname(
        vm: AppViewModel,
        member: MemberModel,
        nicknameInput: MutableState<String>,
    ) {
        // The value is read at click time, so the latest keystroke is what gets saved.
        vm.updateMyServerNickname(
            nicknameInput.value,
            member.id,
        )
    }
}
