/*
 * Immutable value pairing an emoji with its count and a userReacted flag.
 */
package com.brivotor.app.model

data class ReactionItem(val emoji: String, val count: Int, val userReacted: Boolean)
