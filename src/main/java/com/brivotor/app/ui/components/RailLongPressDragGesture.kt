/*
 * Builds a long-press drag gesture from four handler objects passed by position to
 * detectDragGesturesAfterLongPress. They serve, in order, as drag start, drag end, drag cancel and
 * per-event drag. Because every handler gets the same state objects, what the move listener writes
 * to offset, travel, hover target and reorder flag is what the end and cancel handlers later read.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope

import com.brivotor.app.model.ServerFolderModel
import com.brivotor.app.model.ServerModel

/**
 * Suspends inside the pointer input scope for as long as the library's gesture detection keeps
 * running. Only the start and end handlers get the long-press callbacks and the grouping
 * callbacks, so grouping is decided outside the per-event listener. The move listener gets the
 * threshold, the slot pitch and the move callback. The end handler gets the commit-order callback,
 * which the move listener also receives but only tests for null.
 */
internal suspend fun PointerInputScope.railLongPressDrag(
    haptics: HapticFeedback,
    liveEntries: SnapshotStateList<RailEntry>,
    entries: List<RailEntry>,
    entryKey: String,
    draggingKey: MutableState<String?>,
    dragOffsetY: MutableFloatState,
    totalDragTravel: MutableFloatState,
    hoverGroupTargetKey: MutableState<String?>,
    didReorderDuringDrag: MutableState<Boolean>,
    dragThresholdPx: Float,
    onLongPressServer: (ServerModel) -> Unit,
    onLongPressFolder: (ServerFolderModel) -> Unit,
    onGroupServers: ((Int, Int) -> Unit)?,
    onAddServerToFolder: ((String, Int) -> Unit)?,
    onCommitRailOrder: ((List<String>) -> Unit)?,
    slotPitchPx: Float,
    onMoveRailEntry: (String, String) -> Unit,
) = detectDragGesturesAfterLongPress(
    RailLongPressHandler(
        haptics = haptics,
        liveEntries = liveEntries,
        entries = entries,
        entryKey = entryKey,
        draggingKey = draggingKey,
        dragOffsetY = dragOffsetY,
        totalDragTravel = totalDragTravel,
        hoverGroupTargetKey = hoverGroupTargetKey,
        didReorderDuringDrag = didReorderDuringDrag,
    ),
    RailLongPressCallback(
        liveEntries = liveEntries,
        dragThresholdPx = dragThresholdPx,
        onLongPressServer = onLongPressServer,
        onLongPressFolder = onLongPressFolder,
        haptics = haptics,
        onGroupServers = onGroupServers,
        onAddServerToFolder = onAddServerToFolder,
        onCommitRailOrder = onCommitRailOrder,
        entryKey = entryKey,
        hoverGroupTargetKey = hoverGroupTargetKey,
        totalDragTravel = totalDragTravel,
        didReorderDuringDrag = didReorderDuringDrag,
        draggingKey = draggingKey,
        dragOffsetY = dragOffsetY,
    ),
    RailDragCancelHandler(
        draggingKey = draggingKey,
        dragOffsetY = dragOffsetY,
        totalDragTravel = totalDragTravel,
        hoverGroupTargetKey = hoverGroupTargetKey,
        didReorderDuringDrag = didReorderDuringDrag,
    ),
    RailDragMoveListener(
        dragThresholdPx = dragThresholdPx,
        liveEntries = liveEntries,
        slotPitchPx = slotPitchPx,
        onCommitRailOrder = onCommitRailOrder,
        onMoveRailEntry = onMoveRailEntry,
        entryKey = entryKey,
        haptics = haptics,
        dragOffsetY = dragOffsetY,
        totalDragTravel = totalDragTravel,
        hoverGroupTargetKey = hoverGroupTargetKey,
        didReorderDuringDrag = didReorderDuringDrag,
    ),
)
