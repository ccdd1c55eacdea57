/*
 * Renders one entry of a vertical server rail inside a lazy list, either as a single server tile
 * or as a folder that shows a collapsed 2×2 preview or an expanded list of its servers. A
 * long-press drag drives the whole interaction through several state holders shared by every row.
 * The drag start sets the dragged key and clears the counters, each move updates the offset and
 * travel, and then either marks a hover group target or reorders the live list. The drag end picks
 * exactly one outcome: a context action, grouping, adding to a folder, or committing the new
 * order. Both drag end and cancel reset every shared state.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.brivotor.app.model.ServerFolderModel
import com.brivotor.app.model.ServerModel
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorShimmerAsyncImage
import kotlin.math.abs

/**
 * Holds the per-rail configuration and callbacks together with the drag state shared by all rows,
 * so every row reads and writes the same dragging key, offset, travel, hover target and reorder
 * flag; `liveEntries` is the list mutated while dragging, while `items` and `entries` are read as
 * passed in.
 */
internal class RailItemContent(
    private val items: List<RailEntry>,
    private val dragThresholdPx: Float,
    private val haptics: HapticFeedback,
    private val entries: List<RailEntry>,
    private val onLongPressServer: (ServerModel) -> Unit,
    private val onLongPressFolder: (ServerFolderModel) -> Unit,
    private val onGroupServers: (ServerModel, ServerModel) -> Unit,
    private val onAddServerToFolder: (ServerModel, ServerFolderModel) -> Unit,
    private val onCommitRailOrder: (List<RailEntry>) -> Unit,
    private val slotPitchPx: Float,
    private val onMoveRailEntry: (Int, Int) -> Unit,
    private val isDmHomeSelected: Boolean,
    private val activeServerId: Int,
    private val onSelectServer: (ServerModel) -> Unit,
    private val onToggleFolderExpand: (ServerFolderModel) -> Unit,
    private val draggingKeyState: MutableState<String?>,
    private val hoverGroupTargetKeyState: MutableState<String?>,
    private val totalDragTravelState: MutableFloatState,
    private val dragOffsetYState: MutableFloatState,
    private val liveEntries: SnapshotStateList<RailEntry>,
    private val didReorderDuringDragState: MutableState<Boolean>,
    private val iconShape: RoundedCornerShape,
    private val folderExtractXPx: Float,
    private val folderExtractYPx: Float,
    private val onRemoveServerFromFolder: (ServerModel) -> Unit,
    private val folderChildPitchPx: Float,
    private val onReorderFolderServers: (ServerFolderModel, List<ServerModel>) -> Unit,
) {
    /**
     * Builds the row at `index` in `items`. Only the row whose key equals the shared dragging key
     * lifts and follows the pointer, while every row can be highlighted as a hover group target.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // `index` must be within `items`, because the list's get is used without a bounds check.
        val entry = items[index]
        val key = entry.key
        // With no drag in progress the dragging key is null, so no row counts as dragged.
        val isDragged = draggingKeyState.value == key
        // The dragged row is excluded so that it never highlights itself as its own group target.
        val isHoverGroupTarget = hoverGroupTargetKeyState.value == key &&
            !isDragged
        // The layer block reads the offset and travel states when the layer is drawn, so pointer
        // movement updates the transform without recomposing the row. Only a change in `isDragged`
        // or the threshold rebuilds the lambda.
        val visualLift = remember(isDragged, dragThresholdPx) {
            val block: GraphicsLayerScope.() -> Unit = {
                if (isDragged) {
                    // The tile follows the accumulated vertical drag, which is reduced after each
                    // reorder step so that it stays aligned with its new slot.
                    translationY = dragOffsetYState.value
                    // Grow slightly once the drag has passed the threshold
                    val lifted = totalDragTravelState.value >= dragThresholdPx
                    // For example, with a 10px threshold and 12px of travel the tile scales to
                    // 1.05, but at 9px it stays at 1.
                    scaleX = if (lifted) 1.05f else 1f
                    // Tying scaleY to scaleX keeps the lift uniform.
                    scaleY = scaleX
                }
            }
            block
        }
        // A z-index of 12 draws the dragged row above its neighbours while it overlaps them.
        val visualLiftModifier = Modifier
            .zIndex(if (isDragged) 12f else 0f)
            .graphicsLayer(visualLift)
        // The handler lambda is rebuilt only when one of these keys changes. The shared state
        // holders and `liveEntries` are not keys because they are read through their references
        // each time an event fires.
        val gestureBlock = remember(
            haptics,
            entries,
            key,
            dragThresholdPx,
            onLongPressServer,
            onLongPressFolder,
            onGroupServers,
            onAddServerToFolder,
            onCommitRailOrder,
            slotPitchPx,
            onMoveRailEntry,
        ) {
            // The handler starts only after a long press, so a plain tap is left to the tile's own
            // click handling.
            val block: suspend PointerInputScope.() -> Unit = {
                detectDragGesturesAfterLongPress(
                    onDragStart = {
                        draggingKeyState.value = key
                        dragOffsetYState.value = 0f
                        totalDragTravelState.value = 0f
                        hoverGroupTargetKeyState.value = null
                        didReorderDuringDragState.value = false
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragOffsetYState.value += dragAmount.y
                        totalDragTravelState.value += abs(dragAmount.y)
                        hoverGroupTargetKeyState.value = computeRailGroupTarget(
                            draggedKey = key,
                            draggedOffsetY = dragOffsetYState.value,
                            entries = liveEntries,
                            thresholdPx = dragThresholdPx,
                            slotPitchPx = slotPitchPx,
                        )
                        if (hoverGroupTargetKeyState.value == null) {
                            // The current position comes from the live list because earlier moves
                            // in this same drag may already have shifted the entry.
                            val currentIndex = liveEntries.indexOfFirst { it.key == key }
                            // Reordering is tried only when no group target is under the pointer,
                            // so hovering over a server or folder never shuffles the list at the
                            // same time.
                            val targetIndex = computeRailDropTargetIndex(
                                draggedKey = key,
                                draggedOffsetY = dragOffsetYState.value,
                                entries = liveEntries,
                                slotPitchPx = slotPitchPx,
                            )
                            // A missing entry (-1), a null target or the same slot causes no move.
                            if (currentIndex >= 0 && targetIndex != null && targetIndex != currentIndex) {
                                onMoveRailEntry(currentIndex, targetIndex)
                                // Keep the dragged tile under the finger after the list shifted
                                dragOffsetYState.value -= (targetIndex - currentIndex) * slotPitchPx
                                // Records that the order changed, so that drag end commits it
                                // unless a grouping or long-press outcome takes priority.
                                didReorderDuringDragState.value = true
                            }
                        }
                    },
                    onDragCancel = {
                        draggingKeyState.value = null
                        dragOffsetYState.value = 0f
                        totalDragTravelState.value = 0f
                        hoverGroupTargetKeyState.value = null
                        didReorderDuringDragState.value = false
                    },
                    onDragEnd = {
                        val draggedEntry = liveEntries
                            .firstOrNull { it.key == key }
                        val draggedServer = (draggedEntry as? RailEntry.SingleServer)?.server
                        val hoverTarget = hoverGroupTargetKeyState.value
                        when {
                            // The branches are tested in order and only the first match runs.
                            // Travel is the sum of absolute moves, so a wiggle of 8px down and 8px
                            // back up gives 16px of travel even though the net offset is 0.
                            totalDragTravelState.value < dragThresholdPx -> {
                                // Held without moving: open the context action
                                when (val pressedEntry = entries.firstOrNull { it.key == key }) {
                                    is RailEntry.SingleServer -> onLongPressServer(pressedEntry.server)
                                    is RailEntry.Folder -> onLongPressFolder(pressedEntry.folder)
                                    // The pressed key is no longer in `entries`, so nothing
                                    // happens.
                                    null -> Unit
                                }
                            }
                            // Grouping needs a dragged single server. A dragged folder skips this
                            // branch even with a hover target, and falls through to the commit
                            // check.
                            hoverTarget != null && draggedServer != null -> {
                                // Keys prefixed "s:" name a single server by its numeric id, and
                                // keys prefixed "f:" name a folder by its string id.
                                if (hoverTarget.startsWith("s:")) {
                                    // A suffix that is not a number gives null, which matches no
                                    // server id, so no grouping happens.
                                    val targetId = hoverTarget.removePrefix("s:").toIntOrNull()
                                    val targetServer = liveEntries
                                        .filterIsInstance<RailEntry.SingleServer>()
                                        .firstOrNull { it.server.id == targetId }
                                        ?.server
                                    // If the target server has left the live list, the drop does
                                    // nothing.
                                    if (targetServer != null) {
                                        onGroupServers(draggedServer, targetServer)
                                    }
                                } else if (hoverTarget.startsWith("f:")) {
                                    // Folder ids are compared as strings, so the suffix is used
                                    // without any parsing.
                                    val folderId = hoverTarget.removePrefix("f:")
                                    val folderEntry = liveEntries
                                        .filterIsInstance<RailEntry.Folder>()
                                        .firstOrNull { it.folder.id == folderId }
                                    if (folderEntry != null) {
                                        onAddServerToFolder(
                                            draggedServer,
                                            folderEntry.folder,
                                        )
                                    }
                                }
                            }
                            // The order is committed only when a move happened and neither of the
                            // earlier branches applied. A copy is passed so that later edits to
                            // the live list do not change the committed order.
                            didReorderDuringDragState.value -> onCommitRailOrder(liveEntries.toList())
                        }
                        draggingKeyState.value = null
                        dragOffsetYState.value = 0f
                        totalDragTravelState.value = 0f
                        hoverGroupTargetKeyState.value = null
                        didReorderDuringDragState.value = false
                    },
                )
            }
            block
        }
        // The pointer handler is keyed on the entry key, so it is tied to that entry rather than
        // to the row's position in the list.
        val gestureModifier = Modifier.pointerInput(key, gestureBlock)

        when (entry) {
            is RailEntry.SingleServer -> {
                val server = entry.server
                // While the direct-message home is selected, no server shows as active.
                val isServerActive = !isDmHomeSelected && server.id == activeServerId
                // The click lambda is remembered per server, so the tile gets the same instance
                // until the server or the callback changes.
                val onServerClick: () -> Unit = remember(onSelectServer, server) {
                    { onSelectServer(server) }
                }
                RailServerTile(
                    server = server,
                    active = isServerActive,
                    groupTargetHighlight = isHoverGroupTarget,
                    onClick = onServerClick,
                    modifier = visualLiftModifier.then(gestureModifier),
                )
            }

            is RailEntry.Folder -> {
                val folder = entry.folder
                val folderServers = entry.servers
                // A folder counts as active when any of its servers is the active one, unless the
                // direct-message home is selected.
                val hasActiveServer = !isDmHomeSelected &&
                    folderServers.any { it.id == activeServerId }
                // The folder badge is the total of its servers' unread counts. For example, counts
                // of 3, 0 and 12 give 15.
                val unreadBadge = folderServers.sumOf { it.unreadCount }

                // A collapsed folder carries the drag gesture and a click that expands it on its
                // outer box.
                if (!folder.expanded) {
                    val onFolderToggleClick: () -> Unit = remember(onToggleFolderExpand, folder) {
                        { onToggleFolderExpand(folder) }
                    }
                    Box(
                        modifier = visualLiftModifier
                            .then(gestureModifier)
                            .fillMaxWidth()
                            .clickable(onClick = onFolderToggleClick),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The edge pill appears when the folder is active or has unread messages.
                        if (hasActiveServer || unreadBadge > 0) {
                            // The pill is 32dp tall for an active server and 10dp for unread
                            // messages only, and it is rounded on its right side only.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.CenterStart)
                                    .width(3.5.dp)
                                    .height(if (hasActiveServer) 32.dp else 10.dp)
                                    .clip(RoundedCornerShape(topEnd = 4.dp, bottomEnd = 4.dp))
                                    .background(BrivotorColors.textPrimary),
                            )
                        }

                        Box(
                            modifier = Modifier.size(52.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // This is the folder's rounded background. The border appears only
                            // while the folder is a hover group target, so it shows that dropping
                            // here adds the server to the folder.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(iconShape)
                                    .background(BrivotorColors.bgHover)
                                    .then(
                                        if (isHoverGroupTarget) {
                                            // The border uses the same shape as the icon so that
                                            // it follows the clipped corners.
                                            Modifier.border(
                                                width = 2.dp,
                                                color = BrivotorColors.online,
                                                shape = iconShape,
                                            )
                                        } else {
                                            Modifier
                                        },
                                    )
                                    .padding(5.5.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // 2×2 grid of the first 4 servers
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(3.dp),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // A cell's index is row * 2 + col, so row 1, col 0 gives index
                                    // 2, the third server. Cells past the end of the list stay as
                                    // empty placeholders.
                                    repeat(2) { row ->
                                        Row(
                                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            repeat(2) { col ->
                                                val idx = row * 2 + col
                                                // Using getOrNull lets folders with fewer than four
                                                // servers render without an index error.
                                                val innerServer = folderServers.getOrNull(idx)
                                                Box(
                                                    modifier = Modifier
                                                        .size(19.dp)
                                                        .clip(RoundedCornerShape(5.5.dp))
                                                        .background(
                                                            if (innerServer != null) {
                                                                BrivotorColors.bgActive
                                                            } else {
                                                                BrivotorColors.bgSurface
                                                            },
                                                        ),
                                                    contentAlignment = Alignment.Center,
                                                ) {
                                                    if (innerServer != null) {
                                                        val iconUrl = innerServer.iconUrl
                                                        // An icon URL that is null, empty or blank falls
                                                        // back to the server's initial.
                                                        if (!iconUrl.isNullOrBlank()) {
                                                            BrivotorShimmerAsyncImage(
                                                                model = iconUrl,
                                                                contentDescription = innerServer.name,
                                                                modifier = Modifier.fillMaxSize(),
                                                                contentScale = ContentScale.Crop,
                                                                shimmerShape = RoundedCornerShape(5.5.dp),
                                                            )
                                                        } else {
                                                            // Leading spaces are trimmed before the first
                                                            // character is taken. For example, " alpha" shows
                                                            // "A", and an empty or all-space name shows nothing.
                                                            Text(
                                                                text = innerServer.name.trim().take(1).uppercase(),
                                                                color = BrivotorColors.textPrimary,
                                                                fontSize = 8.5.sp,
                                                                fontWeight = FontWeight.ExtraBold,
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // The badge sits at the bottom-right corner and is pushed 2dp outward
                            // on each axis so that it overlaps the corner.
                            if (unreadBadge > 0) {
                                Surface(
                                    modifier = Modifier
                                        .align(Alignment.BottomEnd)
                                        .offset(x = 2.dp, y = 2.dp),
                                    shape = CircleShape,
                                    color = BrivotorColors.dnd,
                                    tonalElevation = 0.dp,
                                ) {
                                    // Counts above 99 are capped in the label. For example, 150
                                    // displays as "99+".
                                    Text(
                                        text = if (unreadBadge > 99) "99+" else unreadBadge.toString(),
                                        color = Color.White,
                                        fontSize = 9.sp,
                                        fontWeight = FontWeight.ExtraBold,
                                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // Wrapping the id list in an updated state lets long-lived code that holds it
                    // read the folder's current membership rather than the list captured when it
                    // started.
                    val folderServerIdsState = rememberUpdatedState(
                        newValue = folderServers.map { it.id },
                    )
                    // The child drag states are keyed on the folder id, so they start fresh
                    // whenever a different folder occupies this row.
                    val dragState = remember(folder.id) { mutableStateOf<Int?>(null) }
                    val childDragOffsetXState = remember(folder.id) { mutableFloatStateOf(0f) }
                    val childDragOffsetYState = remember(folder.id) { mutableFloatStateOf(0f) }
                    val childDragTravelState = remember(folder.id) { mutableFloatStateOf(0f) }
                    // The outline thickens to 2dp and changes colour while the folder is a hover
                    // group target. The gesture modifier is not applied to this Surface; it is
                    // passed into the expanded content instead.
                    Surface(
                        modifier = visualLiftModifier.width(60.dp),
                        shape = RoundedCornerShape(17.dp),
                        color = BrivotorColors.bgSurface,
                        tonalElevation = 0.dp,
                        border = BorderStroke(
                            width = if (isHoverGroupTarget) 2.dp else 1.dp,
                            color = if (isHoverGroupTarget) {
                                BrivotorColors.online
                            } else {
                                BrivotorColors.borderLight
                            },
                        ),
                    ) {
                        // Passes the shared drag threshold and haptics, the folder-local drag
                        // states, the extraction distances and the child pitch, so that the
                        // expanded content can handle its own child dragging, removal and
                        // reordering.
                        folderExpandedContent(
                            gestureModifier,
                            onToggleFolderExpand,
                            folder,
                            folderServers,
                            isDmHomeSelected,
                            activeServerId,
                            folderServerIdsState,
                            folderExtractXPx,
                            folderExtractYPx,
                            childDragTravelState,
                            dragThresholdPx,
                            childDragOffsetXState,
                            childDragOffsetYState,
                            haptics,
                            dragState,
                            onLongPressServer,
                            onRemoveServerFromFolder,
                            folderChildPitchPx,
                            onReorderFolderServers,
                            onSelectServer,
                        )
                    }
                }
            }
        }
    }
}
