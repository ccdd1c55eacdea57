/*
 * Draws one row of a lazy list of roles. The invoke operator takes the role at the given index and
 * shows it as a bordered, rounded card. Clicking the card writes that role into the shared
 * editingRole state. The view model and that state are passed through to RoleCardContent
 * for the card body.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.brivotor.app.model.RoleModel
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppViewModel

// Item content of the roles list in ServerRolesManageTab: each role is
// shown as a clickable card that selects it for editing.
class RoleCardItemContent(
    private val items: List<RoleModel>,
    private val editingRole: MutableState<RoleModel?>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads the list directly, so the index must be below items.size.
        val role = items[index]
        // The clip uses the same 12 dp shape as the surface, so the click ripple stays inside the
        // rounded corners. Writing editingRole.value recomposes anything that reads that state.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { editingRole.value = role },
            shape = RoundedCornerShape(12.dp),
            color = BrivotorColors.bgSurface,
            tonalElevation = 0.dp,
            border = BorderStroke(1.dp, BrivotorColors.border),
            content = { RoleCardContent(role, vm, editingRole) },
        )
    }
}
