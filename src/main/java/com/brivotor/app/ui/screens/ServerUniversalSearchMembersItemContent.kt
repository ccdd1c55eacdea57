/*
 * Builds the per-index item lambda that a lazy list calls for each member, drawing the member
 * inside a themed surface. Clicking closes the search and opens a direct message with that member. The click
 * handler is remembered, keyed on vm and the member. selected is always false.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivotor.app.model.MemberModel
import com.brivotor.app.ui.theme.MemberThemeRowSurface
import com.brivotor.app.viewmodel.AppViewModel

// Renders the member row at the given index of the search results.
fun ServerUniversalSearchMembersItemContent(
    items: List<MemberModel>,
    vm: AppViewModel,
    animateFrames: Boolean
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val m = items[i]
    val memberThemeUrl = m.memberThemeUrl
    MemberThemeRowSurface(
        themeUrl = memberThemeUrl,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        selected = false,
        onClick = remember(vm, m) { { vm.openServerSearchScreen(false); vm.openDm(m.id) } }
    ) {
        // The row body is MemberRow, which receives animateFrames unchanged from the builder's
        // argument.
        MemberRow(m, animateFrames)
    }
}
