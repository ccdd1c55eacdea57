/*
 * Holds automatic moderation settings as an immutable value.
 */
package com.brivotor.app.model

/**
 * Defaults: verificationLevel "low", antiSpam on, other flags off, maxMentions 5.
 */
data class AutoModSettings(
    val verificationLevel: String = "low",
    val antiRaid: Boolean = false,
    val antiSpam: Boolean = true,
    val blockInvites: Boolean = false,
    val blockLinks: Boolean = false,
    val blockCaps: Boolean = false,
    val maxMentions: Int = 5,
)
