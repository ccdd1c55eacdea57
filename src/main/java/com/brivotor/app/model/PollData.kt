/*
 * Holds a poll and its options; by default it is single-choice, open, with zero votes and no
 * expiry.
 */
package com.brivotor.app.model

data class PollData(
    val question: String,
    val allowMultiple: Boolean = false,
    val totalVotes: Int = 0,
    val isClosed: Boolean = false,
    val expiresAt: String? = null,
    val options: List<PollOptionItem> = emptyList()
)
