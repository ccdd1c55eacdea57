/*
 * Immutable value for one decor entry, bundling its identifiers, display data, creator details,
 * viewer ownership and permissions, and pricing and sales figures, with data-class equality and
 * copy().
 */
package com.brivotor.app.model

/**
 * Only id, name and previewUrl lack defaults; previewUrl is nullable but must still be passed
 * explicitly, even as null, while type falls back to "image".
 */
data class DecorItem(
    val id: String,
    val dbId: Int = 0,
    val name: String,
    val rawFilename: String? = null,
    val previewUrl: String?,
    val isCommunity: Boolean = false,
    val creatorId: Int = 0,
    val creatorName: String = "",
    val creatorUsername: String = "",
    val canDelete: Boolean = false,
    val canEditPrice: Boolean = false,
    val owned: Boolean = false,
    val price: Int = 0,
    val creatorNet: Int = 0,
    val salesCount: Int = 0,
    val normKey: String = "",
    val isBloody: Boolean = false,
    val type: String = "image"
)
