/*
 * Integer price per item kind, plus the per-invite reward; every field has a default.
 */
package com.brivotor.app.model

data class PricoinPrices(
    val rewardPerInvite: Int = 2,
    val frame: Int = 10,
    val bloodyFrame: Int = 25,
    val theme: Int = 15,
    val popover: Int = 20,
    val gifAvatar: Int = 50,
    val gifBanner: Int = 60
)
