/*
 * Renders one member row of a lazy list by index through MemberThemeListRow, with the manage action
 * shown. Three callbacks are each remembered: select and manage both store the member in the shared
 * selection state, and tag opens a LocaTag card through the view model. A callback is rebuilt only
 * when its input changes, so recomposing with the same member or view model hands the row the
 * same callback objects.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.brivotor.app.model.MemberModel
import com.brivotor.app.viewmodel.AppViewModel


class MemberRowItemContent(
    private val items: List<MemberModel>,
    private val vm: AppViewModel,
    private val selectedMemberState: MutableState<MemberModel?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]
        // Builds MemberRowSelectAction on first composition or when the member is a different
        // instance; otherwise it reuses the stored one.
        val onSelect = remember(member) { MemberRowSelectAction(member, selectedMemberState) }
        // The manage callback has its own slot under the same rule, so it is a separate object
        // from onSelect even though both only set the selection.
        val onModerate = remember(member) { MemberRowModerateAction(member, selectedMemberState) }
        // Keyed on the view model alone, so the tag callback survives member changes and is
        // replaced only when vm changes.
        val onTag = remember(vm) { OpenLocaTagAction(vm) }
        MemberThemeListRow(
            member = member,
            selectAction = onSelect,
            moderateAction = onModerate,
            isModeratable = true,
            onTagMember = onTag
        )
    }
}
