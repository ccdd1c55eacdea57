/*
 * Has the same effect as MemberRowSelectAction: invoking it sets the captured member as the current
 * selection.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.MutableState

import com.brivotor.app.model.MemberModel

internal class MemberRowModerateAction(
    private val member: MemberModel,
    private val selectedMemberState: MutableState<MemberModel?>,
) : Function0<Unit> {
    override fun invoke() {
        selectedMemberState.value = member
    }

}
