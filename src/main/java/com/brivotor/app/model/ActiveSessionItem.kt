/*
 * Holds one session row; IP and creation time default to empty, and isCurrent to false.
 */
package com.brivotor.app.model

data class ActiveSessionItem(
    val id: Int,
    val deviceLabel: String,
    val ipAddress: String = "",
    val createdAt: String = "",
    val isCurrent: Boolean = false
)
