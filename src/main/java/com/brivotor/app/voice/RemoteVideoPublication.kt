/*
 * Data class whose equality and copy use all three fields; publicationId may be omitted.
 */
package com.brivotor.app.voice

data class RemoteVideoPublication(
    val userId: Int,
    val source: String,
    val publicationId: String = "",
)
