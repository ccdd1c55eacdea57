/*
 * Packages the gallery grid's inputs as a function object over LazyGridScope, so it can be passed
 * wherever grid content is expected.
 */
package com.brivotor.app.ui.components

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import android.net.Uri

class GalleryGridContent(
    private val items: List<DeviceGalleryMediaItem>,
    private val selectedUris: SnapshotStateList<Uri>,
    private val maxSelection: Int,
    private val onConfirmSelection: (List<Uri>) -> Unit,
    private val context: Context,
) : (LazyGridScope) -> Unit {
    /**
     * Each call forwards the stored values and the given scope unchanged to galleryGridItems; the
     * selection list goes by reference, not as a copy.
     */
    override fun invoke(scope: LazyGridScope) {
        galleryGridItems(
            items = items,
            selectedUris = selectedUris,
            maxSelection = maxSelection,
            onConfirmSelection = onConfirmSelection,
            context = context,
            scope = scope
        )
    }
}
