/*
 * Pairs a platform name with the user's value on that platform.
 */
package com.brivotor.app.model

data class UserConnection(
    val platform: String,
    val value: String
)
