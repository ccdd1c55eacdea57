/*
 * A badge for a user, where only the description may be omitted.
 */
package com.brivotor.app.model

data class UserBadge(
    val id: String,
    val name: String,
    val description: String = "",
    val iconUrl: String
)
