package com.brivotor.shared

import kotlinx.serialization.Serializable

/**
 * Shared server folder — a grouping record in the server picker.
 *
 * Records with missing fields decode from JSON with default values
 * (e.g. `expanded=false`).
 *
 * @param id the folder's id.
 * @param name the folder's name.
 * @param serverIds the ids of the servers in this folder.
 * @param expanded the open/closed state in the server picker.
 */
@Serializable
data class SharedServerFolder(
    val id: String,
    val name: String = "Klasör",
    val serverIds: List<Int> = emptyList(),
    val expanded: Boolean = false
)
