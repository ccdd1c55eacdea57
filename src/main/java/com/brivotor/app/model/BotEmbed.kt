/*
 * Immutable embed description; absent optional parts stay null, and the colour defaults to a hex
 * string.
 */
package com.brivotor.app.model

data class BotEmbed(
    val title: String? = null,
    val description: String? = null,
    val colorHex: String = "#ffffff",
    val fields: List<BotEmbedField> = emptyList(),
    val imageUrl: String? = null,
    val thumbnailUrl: String? = null,
    val footerText: String? = null
)
