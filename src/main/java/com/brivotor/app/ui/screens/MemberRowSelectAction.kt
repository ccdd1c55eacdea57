/*
 * Click handler that stores its captured member in the shared selection state, replacing any
 * earlier selection.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.MutableState

import com.brivotor.app.model.MemberModel

internal class MemberRowSelectAction(
    private val member: MemberModel,
    private val selectedMemberState: MutableState<MemberModel?>,
) : Function0<Unit> {
    override fun invoke() {
        selectedMemberState.value = member
    }

}
