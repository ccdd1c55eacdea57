package com.brivotor.app.model

// ── Wallet state ──────────────────────────────────────────────────────────────

data class PricoinWalletState(
    val balance: Int = 0,
    val inviteCount: Int = 0,
    val inviteCode: String = "",
    val inviteUrl: String = "",
    val displayUrl: String = "",
    val isAdmin: Boolean = false,
    val gifAvatarUnlocked: Boolean = false,
    val gifBannerUnlocked: Boolean = false,
    val ownedFrames: Set<String> = emptySet(),
    val ownedThemes: Set<String> = emptySet(),
    val ownedPopovers: Set<String> = emptySet(),
    val prices: PricoinPrices = PricoinPrices(),
    val referrals: List<PricoinReferralRow> = emptyList(),
    val transactions: List<PricoinTxRow> = emptyList()
)
