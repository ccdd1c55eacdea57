/*
 * Renders one join-request row of a lazy list by index. It looks up the request in items and wraps
 * it in a full-width Surface with 12 dp rounded corners, a 1 dp light border and no tonal
 * elevation. The Surface content is a remembered composable lambda built from that request and the
 * view model. The changed mask is first widened with the composer's own checks on scope and index,
 * and the row is skipped only under the exact bit pattern tested below.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brivotor.app.model.ServerJoinRequestItem
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppViewModel

import kotlin.jvm.internal.Lambda

class JoinRequestItemContent(
    private val items: List<ServerJoinRequestItem>,
    private val vm: AppViewModel,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller left the scope bits (mask 6) unset, it adds 4 if the composer sees a
        // different scope and 2 if not. For example, changed = 0 with the same scope gives dirty =
        // 2.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // The index bits (mask 0x30) are handled the same way: 32 for a new index, 16 for the same
        // one.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when dirty masked with 0x93 is exactly 146 (bits 2, 16 and 128 set, bit 1
        // clear) and the composer is skipping. The checks above never set bit 128, so it must
        // already be in changed; with changed = 0, dirty is at most 36 and the row always draws.
        if ((dirty and 0x93) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // An index outside items throws here, before the replace group is opened.
            val item = items[index]
            composer.startReplaceGroup(-1656687848)
            composer.runComposable {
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
                    content = rememberComposableLambda(
                        -1337573210,
                        true,
                        `ServerSettingsScreenKt$ServerMembersManageTab$2$1$3$1`(
                            item,
                            vm
                        )
                    ) as @Composable () -> Unit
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
