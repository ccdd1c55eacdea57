/*
 * The channels tab's organizer: one flat list of rows (the uncategorized channels under their
 * header, then each category header followed by its channels). A category is dragged by its handle
 * with its channels as one block; a channel is dragged row by row and, passing a header, moves into
 * that category; "Taşı" moves a channel to a chosen category. Each finished move reports the new
 * order of categories and channels (a channel's category being the header above it).
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.ChannelCategory
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.ui.theme.BrivotorColors

/** One row of the organizer; key is unique in the list ("u", "c:<id>", "ch:<id>"). */
sealed class OrgRowItem(val key: String) {
    object UncategorizedHeader : OrgRowItem("u")
    class CategoryHeader(val category: ChannelCategory) : OrgRowItem("c:${category.id}")
    class ChannelRow(val channel: ChannelModel) : OrgRowItem("ch:${channel.id}")
}

/** The rows for these lists: uncategorized channels first, then each category with its channels, all by position. */
internal fun orgRowsOf(categories: List<ChannelCategory>, channels: List<ChannelModel>): List<OrgRowItem> {
    val cats = categories.sortedWith(compareBy({ it.position }, { it.id }))
    val byCategory = channels.sortedWith(compareBy({ it.position }, { it.id }))
        .groupBy { ch -> ch.categoryId?.takeIf { id -> cats.any { it.id == id } } }
    return listOf(OrgRowItem.UncategorizedHeader) + byCategory[null].orEmpty().map { OrgRowItem.ChannelRow(it) } +
        cats.flatMap { cat -> listOf(OrgRowItem.CategoryHeader(cat)) + byCategory[cat.id].orEmpty().map { OrgRowItem.ChannelRow(it) } }
}

internal fun writeDraggingKey(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun writeDragOffsetY(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

internal fun readDragOffsetY(state: MutableFloatState): Float = state.floatValue

/** Reports the order the rows show: categories in order, each channel in the category of the header above it. */
internal fun commitCurrentRows(rows: SnapshotStateList<OrgRowItem>, onCommitOrder: (List<ChannelCategory>, List<ChannelModel>) -> Unit) {
    var categoryId: Int? = null
    val categories = mutableListOf<ChannelCategory>()
    val channels = mutableListOf<ChannelModel>()
    for (row in rows) {
        when (row) {
            OrgRowItem.UncategorizedHeader -> categoryId = null
            is OrgRowItem.CategoryHeader -> {
                categoryId = row.category.id
                categories += row.category
            }
            is OrgRowItem.ChannelRow -> channels += row.channel.copy(categoryId = categoryId)
        }
    }
    onCommitOrder(categories, channels)
}

/**
 * Moves the dragged row one place (direction -1 up, 1 down). A category moves with its channels
 * past the neighbouring category's block; a channel swaps with its neighbour, passing a category
 * header into that category, but never above the uncategorized header. False when nothing moved.
 */
internal fun swapCategoryBlock(rows: SnapshotStateList<OrgRowItem>, draggingKey: String, direction: Int): Boolean {
    val from = rows.indexOfFirst { it.key == draggingKey }
    if (from < 0) return false
    if (rows[from] is OrgRowItem.ChannelRow) {
        val to = from + direction
        if (to < 1 || to >= rows.size) return false
        rows.add(to, rows.removeAt(from))
        return true
    }
    fun blockEnd(start: Int): Int {
        var end = start + 1
        while (end < rows.size && rows[end] is OrgRowItem.ChannelRow) end++
        return end
    }
    val end = blockEnd(from)
    if (direction < 0) {
        val prevStart = (from - 1 downTo 0).firstOrNull { rows[it] !is OrgRowItem.ChannelRow } ?: return false
        if (rows[prevStart] !is OrgRowItem.CategoryHeader) return false
        val block = rows.subList(from, end).toList()
        rows.removeRange(from, end)
        rows.addAll(prevStart, block)
    } else {
        if (end >= rows.size) return false
        val nextEnd = blockEnd(end)
        val next = rows.subList(end, nextEnd).toList()
        rows.removeRange(end, nextEnd)
        rows.addAll(from, next)
    }
    return true
}

/** The drag handle every movable row starts its drag from. */
@Composable
private fun DragHandle(
    key: String,
    haptics: HapticFeedback,
    draggingKeyState: MutableState<String?>,
    dragOffsetYState: MutableFloatState,
    rows: SnapshotStateList<OrgRowItem>,
    onCommitOrder: (List<ChannelCategory>, List<ChannelModel>) -> Unit,
    stepPx: Float,
) {
    Icon(
        Icons.Default.DragIndicator,
        contentDescription = "Sürükle",
        tint = BrivotorColors.textMuted,
        modifier = Modifier
            .size(28.dp)
            .padding(4.dp)
            .pointerInput(key, stepPx) { awaitDragGestures(haptics, key, draggingKeyState, dragOffsetYState, rows, onCommitOrder, stepPx) },
    )
}

@Composable
internal fun CategoryHeaderContent(
    key: String,
    haptics: HapticFeedback,
    onCommitOrder: (List<ChannelCategory>, List<ChannelModel>) -> Unit,
    stepPx: Float,
    category: ChannelCategory,
    draggingKeyState: MutableState<String?>,
    dragOffsetYState: MutableFloatState,
    rows: SnapshotStateList<OrgRowItem>,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        DragHandle(key, haptics, draggingKeyState, dragOffsetYState, rows, onCommitOrder, stepPx)
        Text(category.name.uppercase(), color = BrivotorColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp)
    }
}

@Composable
internal fun ChannelRowContent(
    key: String,
    haptics: HapticFeedback,
    onCommitOrder: (List<ChannelCategory>, List<ChannelModel>) -> Unit,
    stepPx: Float,
    isVoice: Boolean,
    channel: ChannelModel,
    draggingKeyState: MutableState<String?>,
    dragOffsetYState: MutableFloatState,
    rows: SnapshotStateList<OrgRowItem>,
    categoryName: String,
    @Suppress("UNUSED_PARAMETER") categories: List<ChannelCategory>,
    onEditChannel: (ChannelModel, String) -> Unit,
    onDeleteChannel: (ChannelModel) -> Unit,
    movePickerChannelState: MutableState<ChannelModel?>,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        DragHandle(key, haptics, draggingKeyState, dragOffsetYState, rows, onCommitOrder, stepPx)
        Icon(if (isVoice) Icons.Default.VolumeUp else Icons.Default.Tag, contentDescription = null, tint = BrivotorColors.textMuted, modifier = Modifier.size(16.dp))
        Column(Modifier.weight(1f).padding(start = 6.dp)) {
            Text(channel.name, color = BrivotorColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(categoryName, color = BrivotorColors.textMuted, fontSize = 10.5.sp, maxLines = 1)
        }
        IconButton(onClick = { movePickerChannelState.value = channel }) {
            Icon(Icons.AutoMirrored.Filled.DriveFileMove, contentDescription = "Kategoriye Taşı", tint = BrivotorColors.textSecondary)
        }
        IconButton(onClick = { onEditChannel(channel, "general") }) {
            Icon(Icons.Default.Edit, contentDescription = "Kanalı Düzenle", tint = BrivotorColors.textSecondary)
        }
        IconButton(onClick = { onEditChannel(channel, "permissions") }) {
            Icon(Icons.Default.Lock, contentDescription = "Kanal İzinleri", tint = BrivotorColors.textSecondary)
        }
        if (!channel.isDefault) {
            IconButton(onClick = { onDeleteChannel(channel) }) {
                Icon(Icons.Default.Delete, contentDescription = "Kanalı Sil", tint = BrivotorColors.dnd)
            }
        }
    }
}

/** The organizer's rows: one ChannelAndCategoryItemContent per row, keyed by the row's key. */
internal fun dragDropFolderLazyList(
    rows: SnapshotStateList<OrgRowItem>,
    categories: List<ChannelCategory>,
    draggingKey: MutableState<String?>,
    dragOffsetY: MutableFloatState,
    haptics: HapticFeedback,
    onCommitOrder: (List<ChannelCategory>, List<ChannelModel>) -> Unit,
    stepPx: Float,
    onEditChannel: (ChannelModel, String) -> Unit,
    onDeleteChannel: (ChannelModel) -> Unit,
    movePickerChannel: MutableState<ChannelModel?>,
    scope: LazyListScope,
) {
    val item = ChannelAndCategoryItemContent(
        rows, categories, draggingKey, dragOffsetY, haptics, onCommitOrder, stepPx, rows, onEditChannel, onDeleteChannel, movePickerChannel,
    )
    scope.items(rows.size, key = { rows[it].key }) { item.invoke(this, it) }
}

/**
 * The organizer. onChannelEditRequested gets the channel and the sheet tab to open (0 general, 1
 * permissions); onChannelDeleteRequested the channel id.
 */
@Composable
fun ChannelAndCategoryDragOrganizer(
    categories: List<ChannelCategory>,
    channels: List<ChannelModel>,
    onChannelAndCategoryMoved: (List<ChannelCategory>, List<ChannelModel>) -> Unit,
    onChannelEditRequested: (ChannelModel, Int) -> Unit,
    onChannelDeleteRequested: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptics = LocalHapticFeedback.current
    val stepPx = with(LocalDensity.current) { 56.dp.toPx() }
    val draggingKey = remember { mutableStateOf<String?>(null) }
    val dragOffsetY = remember { mutableFloatStateOf(0f) }
    val movePickerChannel = remember { mutableStateOf<ChannelModel?>(null) }
    val rows = remember { mutableStateListOf<OrgRowItem>() }
    // Between drags the rows follow the lists given; during one they keep the dragged order.
    remember(categories, channels) {
        if (draggingKey.value == null) {
            rows.clear()
            rows.addAll(orgRowsOf(categories, channels))
        }
    }
    LazyColumn(
        modifier, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
        content = DragDropFolderListContent(
            rows, categories, draggingKey, dragOffsetY, haptics, onChannelAndCategoryMoved, stepPx,
            { ch, tab -> onChannelEditRequested(ch, if (tab == "permissions") 1 else 0) },
            { onChannelDeleteRequested(it.id) },
            movePickerChannel,
        ),
    )

    movePickerChannel.value?.let { channel ->
        // Moves the channel to the end of the chosen category (null: the uncategorized channels).
        fun moveTo(categoryId: Int?) {
            rows.removeAll { it.key == "ch:${channel.id}" }
            val headerIndex = if (categoryId == null) 0 else rows.indexOfFirst { it.key == "c:$categoryId" }
            var end = headerIndex + 1
            while (end < rows.size && rows[end] is OrgRowItem.ChannelRow) end++
            rows.add(end, OrgRowItem.ChannelRow(channel))
            commitCurrentRows(rows, onChannelAndCategoryMoved)
            movePickerChannel.value = null
        }
        AlertDialog(
            onDismissRequest = { movePickerChannel.value = null },
            containerColor = BrivotorColors.bgApp,
            title = { BrivotorDialogTitle("#${channel.name} kanalını taşı") },
            text = {
                Column {
                    (listOf<ChannelCategory?>(null) + categories.sortedBy { it.position }).forEach { cat ->
                        Text(
                            cat?.name ?: "Kategorisiz",
                            color = if (cat?.id == channel.categoryId) BrivotorColors.textMuted else BrivotorColors.textPrimary,
                            fontSize = 15.sp,
                            modifier = Modifier.fillMaxWidth().clickable { moveTo(cat?.id) }.padding(vertical = 10.dp),
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { movePickerChannel.value = null }) { Text("Vazgeç", color = BrivotorColors.textSecondary) } },
        )
    }
}
