/*
 * One referral entry with status text and coin reward; createdAt defaults to empty.
 */
package com.brivotor.app.model

data class PricoinReferralRow(
    val id: Int,
    val username: String,
    val status: String,
    val rewardCoins: Int,
    val createdAt: String = ""
)
