/*
 * Holds one admin audit entry; unlike ActiveSessionItem, no field has a default.
 */
package com.brivotor.app.model

data class AdminAuditItem(
    val id: Int,
    val adminUsername: String,
    val action: String,
    val details: String,
    val ipAddress: String,
    val createdAt: String
)
