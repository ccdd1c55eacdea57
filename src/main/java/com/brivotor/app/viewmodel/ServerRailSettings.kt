/*
 * The server rail's folders as the user settings hold them (key server_folders): a list of
 * { id, name, server_ids, expanded }.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ServerFolderModel
import org.json.JSONArray
import org.json.JSONObject

internal fun serverFoldersJson(folders: List<ServerFolderModel>): JSONArray = JSONArray().apply {
    folders.forEach { f ->
        put(JSONObject().put("id", f.id).put("name", f.name).put("server_ids", JSONArray(f.serverIds)).put("expanded", f.expanded))
    }
}

/** Entries without an id are skipped; a blank name reads as "Klasör". */
internal fun parseServerFolders(arr: JSONArray?): List<ServerFolderModel> = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
    val o = arr?.optJSONObject(i) ?: return@mapNotNull null
    val id = o.optString("id").ifBlank { return@mapNotNull null }
    val ids = o.optJSONArray("server_ids")
    ServerFolderModel(
        id = id,
        name = o.optString("name").ifBlank { "Klasör" },
        serverIds = (0 until (ids?.length() ?: 0)).map { ids!!.optInt(it) }.filter { it > 0 },
        expanded = o.optBoolean("expanded"),
    )
}
