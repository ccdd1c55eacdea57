/*
 * The server rail's entries and their rules: which servers stand alone and which sit in a folder,
 * the saved order they follow, how a drag picks a grouping target or a new slot, and how a folder
 * change rewrites the folders and the order. Also the two tiles the rail rows draw: one server, and
 * an expanded folder with its servers, whose children can be dragged to reorder or to leave it.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.brivotor.app.model.ServerFolderModel
import com.brivotor.app.model.ServerModel
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorShimmerAsyncImage
import kotlin.math.abs
import kotlin.math.roundToInt

/** One row of the rail; `key` is "s:<server id>" or "f:<folder id>", the form the saved order holds. */
sealed class RailEntry(val key: String) {
    class SingleServer(val server: ServerModel) : RailEntry("s:${server.id}")
    class Folder(val folder: ServerFolderModel, val servers: List<ServerModel>) : RailEntry("f:${folder.id}")
}

/**
 * The rail for these servers: a folder keeps, in its own order, the servers of its ids that are
 * still joined and not already in an earlier folder, and is dropped (its servers stand alone) when
 * fewer than two are left. Entries named in `order` come first, in that order; the rest follow in
 * the servers' order, a folder at the place of its first server.
 */
fun buildRailEntries(servers: List<ServerModel>, folders: List<ServerFolderModel>, order: List<String>): List<RailEntry> {
    val byId = servers.associateBy { it.id }
    val folderOf = mutableMapOf<Int, RailEntry.Folder>()
    for (folder in folders) {
        val members = folder.serverIds.distinct().filter { it in byId && it !in folderOf }.map { byId.getValue(it) }
        if (members.size < 2) continue
        val entry = RailEntry.Folder(folder, members)
        members.forEach { folderOf[it.id] = entry }
    }
    val natural = servers.map { folderOf[it.id] ?: RailEntry.SingleServer(it) }.distinctBy { it.key }
    val rank = order.withIndex().associate { (i, key) -> key to i }
    return natural.sortedBy { rank[it.key] ?: Int.MAX_VALUE }
}

/**
 * The entry a dragged single server would be grouped with: the neighbour on the side it is dragged
 * toward, while the drag has passed the threshold and lies between a third and 0.84 of a slot
 * (nearer, nothing; farther, the entry moves instead).
 */
fun computeRailGroupTarget(draggedKey: String, draggedOffsetY: Float, entries: List<RailEntry>, thresholdPx: Float, slotPitchPx: Float): String? {
    val index = entries.indexOfFirst { it.key == draggedKey }
    if (index < 0 || entries[index] !is RailEntry.SingleServer || abs(draggedOffsetY) < thresholdPx) return null
    val slots = draggedOffsetY / slotPitchPx
    val side = when {
        slots > 0.34f && slots < 0.84f -> 1
        slots < -0.34f && slots > -0.84f -> -1
        else -> return null
    }
    return entries.getOrNull(index + side)?.key
}

/** The slot a dragged entry moves to: a slot further for each pitch travelled, counted from 0.86 of one, kept in the list. */
fun computeRailDropTargetIndex(draggedKey: String, draggedOffsetY: Float, entries: List<RailEntry>, slotPitchPx: Float): Int? {
    val index = entries.indexOfFirst { it.key == draggedKey }
    if (index < 0) return null
    val slots = draggedOffsetY / slotPitchPx
    val steps = (abs(slots) + 0.14f).toInt() * (if (slots < 0) -1 else 1)
    return (index + steps).coerceIn(0, entries.lastIndex)
}

/** Folders and order after a rail change; a folder with fewer than two servers left is dissolved in place. */
data class RailState(val folders: List<ServerFolderModel>, val order: List<String>) {
    private fun replaceKey(old: String, vararg new: String) = order.flatMap { if (it == old) new.toList() else listOf(it) }

    /** `dragged` dropped on `target`: a new folder "Klasör" holding both, where the target stood. */
    fun group(dragged: ServerModel, target: ServerModel, folderId: String): RailState {
        val folder = ServerFolderModel(folderId, "Klasör", listOf(target.id, dragged.id))
        return RailState(folders + folder, replaceKey("s:${target.id}", "f:$folderId").filter { it != "s:${dragged.id}" })
    }

    fun addToFolder(server: ServerModel, folder: ServerFolderModel) = RailState(
        folders.map { if (it.id == folder.id) it.copy(serverIds = it.serverIds.filter { id -> id != server.id } + server.id) else it },
        order.filter { it != "s:${server.id}" },
    )

    /** The server leaves its folder and stands right after it. */
    fun removeFromFolder(server: ServerModel): RailState {
        val folder = folders.firstOrNull { server.id in it.serverIds } ?: return this
        val left = folder.serverIds.filter { it != server.id }
        val folderKey = "f:${folder.id}"
        if (left.size >= 2) {
            return RailState(folders.map { if (it == folder) it.copy(serverIds = left) else it }, replaceKey(folderKey, folderKey, "s:${server.id}"))
        }
        val inPlace = (left.map { "s:$it" } + "s:${server.id}").toTypedArray()
        return RailState(folders - folder, replaceKey(folderKey, *inPlace))
    }

    fun reorderFolder(folder: ServerFolderModel, servers: List<ServerModel>) =
        copy(folders = folders.map { if (it.id == folder.id) it.copy(serverIds = servers.map { s -> s.id }) else it })

    fun toggle(folder: ServerFolderModel) = copy(folders = folders.map { if (it.id == folder.id) it.copy(expanded = !it.expanded) else it })
}

/** One server of the rail: its icon (or initial) in a rounded square, the edge pill when active or unread, the unread count. */
@Composable
fun RailServerTile(server: ServerModel, active: Boolean, groupTargetHighlight: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(if (active) 16.dp else 26.dp)
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        if (active || server.unreadCount > 0) {
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .width(3.5.dp)
                    .height(if (active) 32.dp else 10.dp)
                    .clip(RoundedCornerShape(topEnd = 4.dp, bottomEnd = 4.dp))
                    .background(BrivotorColors.textPrimary),
            )
        }
        Box(Modifier.size(52.dp)) {
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(shape)
                    .background(if (active) BrivotorColors.bgActive else BrivotorColors.bgHover)
                    .then(if (groupTargetHighlight) Modifier.border(2.dp, BrivotorColors.online, shape) else Modifier)
                    .clickable(onClick = onClick)
                    .semantics { contentDescription = server.name },
                contentAlignment = Alignment.Center,
            ) {
                val iconUrl = server.iconUrl
                if (!iconUrl.isNullOrBlank()) {
                    BrivotorShimmerAsyncImage(model = iconUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, shimmerShape = shape)
                } else {
                    Text(server.name.trim().take(1).uppercase(), color = BrivotorColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            if (server.unreadCount > 0) {
                Surface(Modifier.align(Alignment.BottomEnd).offset(x = 2.dp, y = 2.dp), shape = CircleShape, color = BrivotorColors.dnd) {
                    Text(
                        if (server.unreadCount > 99) "99+" else server.unreadCount.toString(),
                        color = Color.White,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                    )
                }
            }
        }
    }
}

/**
 * An expanded folder: its header (a tap folds it; the rail's drag gesture moves the whole folder)
 * and its servers. A child held and dragged sideways past folderExtractXPx, or out past either end
 * of the folder by folderExtractYPx, leaves the folder; dragged up or down it takes the slot it is
 * dropped on; held without moving it opens the server's long-press action.
 */
@Composable
fun folderExpandedContent(
    gestureModifier: Modifier,
    onToggleFolderExpand: (ServerFolderModel) -> Unit,
    folder: ServerFolderModel,
    folderServers: List<ServerModel>,
    isDmHomeSelected: Boolean,
    activeServerId: Int,
    folderServerIdsState: State<List<Int>>,
    folderExtractXPx: Float,
    folderExtractYPx: Float,
    childDragTravelState: MutableFloatState,
    dragThresholdPx: Float,
    childDragOffsetXState: MutableFloatState,
    childDragOffsetYState: MutableFloatState,
    haptics: HapticFeedback,
    dragState: MutableState<Int?>,
    onLongPressServer: (ServerModel) -> Unit,
    onRemoveServerFromFolder: (ServerModel) -> Unit,
    folderChildPitchPx: Float,
    onReorderFolderServers: (ServerFolderModel, List<ServerModel>) -> Unit,
    onSelectServer: (ServerModel) -> Unit,
) {
    Column(Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            gestureModifier
                .fillMaxWidth()
                .height(36.dp)
                .clickable { onToggleFolderExpand(folder) }
                .semantics { contentDescription = folder.name },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Folder, contentDescription = null, tint = BrivotorColors.textSecondary, modifier = Modifier.size(22.dp))
        }
        folderServers.forEach { server ->
            val isDragged = dragState.value == server.id
            RailServerTile(
                server = server,
                active = !isDmHomeSelected && server.id == activeServerId,
                groupTargetHighlight = false,
                onClick = { onSelectServer(server) },
                modifier = Modifier
                    .zIndex(if (isDragged) 12f else 0f)
                    .graphicsLayer {
                        if (isDragged) {
                            translationX = childDragOffsetXState.floatValue
                            translationY = childDragOffsetYState.floatValue
                        }
                    }
                    .pointerInput(folder.id, server.id) {
                        fun reset() {
                            dragState.value = null
                            childDragOffsetXState.floatValue = 0f
                            childDragOffsetYState.floatValue = 0f
                            childDragTravelState.floatValue = 0f
                        }
                        detectDragGesturesAfterLongPress(
                            onDragStart = {
                                reset()
                                dragState.value = server.id
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            },
                            onDrag = { change, amount ->
                                change.consume()
                                childDragOffsetXState.floatValue += amount.x
                                childDragOffsetYState.floatValue += amount.y
                                childDragTravelState.floatValue += abs(amount.x) + abs(amount.y)
                            },
                            onDragCancel = { reset() },
                            onDragEnd = {
                                // The folder's membership is read now, as it may have changed since the drag began.
                                val ids = folderServerIdsState.value
                                val from = ids.indexOf(server.id)
                                val dx = childDragOffsetXState.floatValue
                                val dy = childDragOffsetYState.floatValue
                                when {
                                    childDragTravelState.floatValue < dragThresholdPx -> onLongPressServer(server)
                                    from < 0 -> Unit
                                    abs(dx) >= folderExtractXPx ||
                                        dy < -(from * folderChildPitchPx + folderExtractYPx) ||
                                        dy > (ids.lastIndex - from) * folderChildPitchPx + folderExtractYPx -> onRemoveServerFromFolder(server)
                                    else -> {
                                        val to = (from + (dy / folderChildPitchPx).roundToInt()).coerceIn(0, ids.lastIndex)
                                        if (to != from) {
                                            val reordered = folderServers.sortedBy { ids.indexOf(it.id) }.toMutableList()
                                            reordered.add(to, reordered.removeAt(from))
                                            onReorderFolderServers(folder, reordered)
                                        }
                                    }
                                }
                                reset()
                            },
                        )
                    },
            )
        }
    }
}
