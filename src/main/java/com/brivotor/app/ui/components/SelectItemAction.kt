/*
 * Function object that applies one tap on a gallery item to the shared selection list, using the
 * selected state captured when it was built.
 */
package com.brivotor.app.ui.components

import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SelectItemAction(
    private val maxSelection: Int,
    private val onConfirmSelection: (List<Uri>) -> Unit,
    private val item: DeviceGalleryMediaItem,
    private val isSelected: Boolean,
    private val selectedUris: SnapshotStateList<Uri>
) : () -> Unit {
    override fun invoke() = toggleSelection()

    private fun toggleSelection() {
        // Single selection confirms immediately; otherwise toggle within the limit.
        when {
            // With a limit of one the list is never changed.
            maxSelection == 1 -> onConfirmSelection(listOf(item.uri))
            isSelected -> selectedUris.remove(item.uri)
            // Once full, a tap is ignored: with a limit of 3 and 3 URIs held, nothing is added.
            selectedUris.size < maxSelection -> selectedUris.add(item.uri)
        }
    }
}
