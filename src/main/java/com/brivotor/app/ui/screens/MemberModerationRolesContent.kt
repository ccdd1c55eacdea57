/*
 * Renders a checklist of assignable roles bound to a caller-owned SnapshotStateList of role ids,
 * so every add or remove here recomposes the rows and the caller sees the same selection. Rows and
 * checkboxes only edit that list; nothing is sent to the view model until the save button copies
 * the list, passes it with the member's id to setMemberRoles and then calls onDismiss.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.MemberModel
import com.brivotor.app.model.RoleModel
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorCheckbox
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.parseHexColor
import com.brivotor.app.viewmodel.AppViewModel

/**
 * Roles section of the member moderation sheet: each assignable role row toggles its id
 * in the selected role ids, and the "Rolleri Kaydet" button stores them and dismisses.
 */
@Composable
internal fun MemberModerationRolesContent(
    assignableRoles: List<RoleModel>,
    viewModel: AppViewModel,
    member: MemberModel,
    selectedRoleIds: SnapshotStateList<Int>,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("ROLLERİ DÜZENLE", color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
        assignableRoles.forEach { role ->
            val checked = role.id in selectedRoleIds
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // Toggles from the captured state: if id 3 is selected, a tap removes 3;
                        // otherwise it appends 3. remove takes the element, not an index, because
                        // Kotlin names the index variant removeAt.
                        if (checked) selectedRoleIds.remove(role.id) else selectedRoleIds.add(role.id)
                    }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(parseHexColor(role.color, BrivotorColors.textPrimary)),
                    )
                    Text(role.name, color = BrivotorColors.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                }
                BrivotorCheckbox(checked = checked) { next ->
                    if (next) {
                        // The membership check keeps the id from being appended twice if the
                        // checkbox reports true for a role already selected.
                        if (role.id !in selectedRoleIds) selectedRoleIds.add(role.id)
                    } else {
                        selectedRoleIds.remove(role.id)
                    }
                }
            }
        }
        // toList copies the current ids, so later edits to the state list do not change what was
        // sent, and the save call runs before onDismiss closes the section.
        BrivotorButton(
            text = "Rolleri Kaydet",
            onClick = {
                viewModel.setMemberRoles(member.id, selectedRoleIds.toList())
                onDismiss()
            },
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Default.Check,
            primary = true,
        )
    }
}
