/*
 * Packages every argument needed to render the drag-and-drop folder content as a (Composer, Int)
 * function object, so the content can be stored and called later. Invoking it forwards the
 * captured values in their declared order, then the Composer and Int it was given, to
 * dragDropFolderContent.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.Composer
import com.brivotor.app.model.ChannelCategory
import com.brivotor.app.model.ChannelModel

/**
 * The argument order must match dragDropFolderContent exactly, because invoke passes everything by
 * position. changed, changed1, changed2 and default are passed along untouched, so their values
 * come entirely from whoever builds this object.
 */
class DragDropFolderContentRestart(
    val orderedRows: List<OrgRowItem>,
    val categories: List<ChannelCategory>,
    val channels: List<ChannelModel>,
    val selectedIndex: Int,
    val expanded: Boolean,
    val insertIndex: Int,
    val folders: List<String>,
    val rowCount: Int,
    val onHeaderClick: () -> Unit,
    val onSelectCategory: (String) -> Unit,
    val onRenameCategory: (String) -> Unit,
    val onDeleteCategory: (String) -> Unit,
    val onToggleFolder: (String) -> Unit,
    val onSelect: (ChannelModel) -> Unit,
    val onCommitOrder: (List<ChannelCategory>, List<ChannelModel>) -> Unit,
    val onMove: (ChannelModel, String) -> Unit,
    val onDelete: (ChannelModel) -> Unit,
    val onDropChannel: (ChannelModel, String) -> Unit,
    val onRenameFolder: (String, String) -> Unit,
    val onDeleteFolder: (String) -> Unit,
    val onAddCategory: () -> Unit,
    val onDismiss: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val default: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changedFlags: Int,
    ) {
        // These two go last, after default, matching where dragDropFolderContent takes the
        // Composer and Int.
        dragDropFolderContent(
            orderedRows,
            categories,
            channels,
            selectedIndex,
            expanded,
            insertIndex,
            folders,
            rowCount,
            onHeaderClick,
            onSelectCategory,
            onRenameCategory,
            onDeleteCategory,
            onToggleFolder,
            onSelect,
            onCommitOrder,
            onMove,
            onDelete,
            onDropChannel,
            onRenameFolder,
            onDeleteFolder,
            onAddCategory,
            onDismiss,
            changed,
            changed1,
            changed2,
            default,
            composer,
            changedFlags
        )
    }
}
