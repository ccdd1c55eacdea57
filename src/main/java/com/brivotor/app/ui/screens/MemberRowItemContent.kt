/*
 * Renders one member row of a lazy list by index through MemberThemeListRow, with the ban action
 * shown. Three callbacks are each remembered in their own replace group: select and ban both store
 * the member in the shared selection state, and tag opens a LocaTag card through the view model. A
 * callback is rebuilt only when its input instance changes, so recomposing with the same member or
 * view model hands the row the same callback objects.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.brivotor.app.model.LocaTag
import com.brivotor.app.model.MemberModel
import com.brivotor.app.viewmodel.AppViewModel

import kotlin.jvm.internal.Lambda

class MemberRowItemContent(
    private val items: List<MemberModel>,
    private val vm: AppViewModel,
    private val selectedMemberState: MutableState<MemberModel?>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Widens changed as in the join-request rows: it adds 4 or 2 for the scope bits, then 32
        // or 16 for the index bits.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when dirty masked with 0x93 equals 146 and the composer is skipping. Bit 128
        // never comes from the checks above, so changed = 0 gives dirty 18 to 36 and always draws.
        if ((dirty and 0x93) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val model = items[index]
            composer.startReplaceGroup(-1654476556)

            composer.startReplaceGroup(-1577387583)
            val modelChanged = composer.changedInstance(model)
            var rememberedSelect = composer.rememberedValue()
            // Builds MemberSelectOne on first composition (when the slot is still Composer.Empty)
            // or when the member is a different instance; otherwise it reuses the stored one.
            if (modelChanged || rememberedSelect === Composer.Empty) {
                rememberedSelect = MemberSelectOne(model, selectedMemberState)
                composer.updateRememberedValue(rememberedSelect)
            }
            @Suppress("UNCHECKED_CAST")
            val onSelect = rememberedSelect as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1577385791)
            val modelChangedForBan = composer.changedInstance(model)
            var rememberedBan = composer.rememberedValue()
            // The ban callback has its own slot under the same rule, so it is a separate object
            // from onSelect even though both only set the selection.
            if (modelChangedForBan || rememberedBan === Composer.Empty) {
                rememberedBan = MemberSelectTwo(model, selectedMemberState)
                composer.updateRememberedValue(rememberedBan)
            }
            @Suppress("UNCHECKED_CAST")
            val onBan = rememberedBan as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1577384059)
            val vmChanged = composer.changedInstance(vm)
            var rememberedTag = composer.rememberedValue()
            // Keyed on the view model alone, so the tag callback survives member changes and is
            // replaced only when vm changes.
            if (vmChanged || rememberedTag === Composer.Empty) {
                rememberedTag = OpenLocaTagAction(vm)
                composer.updateRememberedValue(rememberedTag)
            }
            @Suppress("UNCHECKED_CAST")
            val onTag = rememberedTag as (LocaTag) -> Unit
            composer.endReplaceGroup()

            composer.runComposable {
                MemberThemeListRow(
                    member = model,
                    showBanAction = true,
                    onSelectMember = onSelect,
                    onBanMember = onBan,
                    onTagMember = onTag
                )
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}

// Runs composable content on an explicitly passed composer.
@Suppress("UNCHECKED_CAST")
private fun Composer.runComposable(content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit).invoke(this, 0)
}
