/*
 * Renders one join-request row of a lazy list by index. It looks up the request in items and wraps
 * its JoinRequestRow in a full-width Surface with 12 dp rounded corners, a 1 dp light border and
 * no tonal elevation.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brivotor.app.model.ServerJoinRequestItem
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppViewModel


class JoinRequestItemContent(
    private val items: List<ServerJoinRequestItem>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val item = items[index]
        val bgSurface = BrivotorColors.bgSurface
        val shape = RoundedCornerShape(12.dp)
        val stroke = BorderStroke(
            1.dp,
            BrivotorColors.borderLight
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            color = bgSurface,
            tonalElevation = 0.dp,
            border = stroke,
        ) {
            JoinRequestRow(item, vm)
        }
    }
}
