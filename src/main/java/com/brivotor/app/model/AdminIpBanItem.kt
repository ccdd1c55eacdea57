/*
 * Holds one IP ban record as an immutable value.
 */
package com.brivotor.app.model

data class AdminIpBanItem(
    val id: Int,
    val ipAddress: String,
    val reason: String,
    val adminUsername: String,
    val createdAt: String,
)
