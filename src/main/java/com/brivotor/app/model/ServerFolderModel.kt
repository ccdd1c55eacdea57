/*
 * Groups servers under a named folder by listing their ids.
 */
package com.brivotor.app.model

/**
 * A folder starts collapsed unless expanded is passed as true.
 */
data class ServerFolderModel(
    val id: String,
    val name: String,
    val serverIds: List<Int>,
    val expanded: Boolean = false,
)
