/*
 * Has the same effect as MemberSelectOne: invoking it sets the captured member as the current
 * selection.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.MutableState

import com.brivotor.app.model.MemberModel

internal class MemberSelectTwo(
    private val m: MemberModel,
    private val selectedMemberState: MutableState<MemberModel?>,
) : Function0<Unit> {
    override fun invoke() {
        selectedMemberState.value = m
    }

}
