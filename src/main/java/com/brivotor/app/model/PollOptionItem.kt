/*
 * One poll option with its index, text, vote count and votedByMe flag.
 */
package com.brivotor.app.model

data class PollOptionItem(
    val index: Int,
    val text: String,
    val votes: Int,
    val votedByMe: Boolean
)
