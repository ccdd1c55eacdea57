/*
 * Keeps each user's server folders as a JSON list in PlatformStorage under a per-user key; load
 * decodes and cleans what save wrote, while save only drops folders with fewer than two distinct
 * ids.
 */
package com.brivotor.shared

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.io.IOException

/**
 * Stores server folders on the device, per user.
 * A record that cannot be read comes back as an empty list.
 */
object SharedFolderStore {
    private fun keyFor(userId: Int) = "brivotor_server_folders_v1_$userId"

    /**
     * An empty validServerIds skips both the membership filter and the two-id minimum; with {3,5},
     * ids [3,3,-1,5,9] become [3,5] and the folder is kept.
     */
    fun load(userId: Int, validServerIds: Set<Int> = emptySet()): List<SharedServerFolder> {
        val raw = PlatformStorage.getString(keyFor(userId)) ?: return emptyList()
        return runCatching {
            brivotorJson.decodeFromString<List<SharedServerFolder>>(raw)
                .mapNotNull { folder ->
                    val ids = folder.serverIds.distinct()
                        .filter { it > 0 && (validServerIds.isEmpty() || it in validServerIds) }
                    if (validServerIds.isNotEmpty() && ids.size < 2) null
                    else folder.copy(name = folder.name.take(32).ifBlank { "Klasör" }, serverIds = ids)
                }
        }.getOrElse { emptyList() }
    }

    @Throws(IOException::class)
    fun save(userId: Int, folders: List<SharedServerFolder>) {
        val clean = folders.filter { it.serverIds.distinct().size >= 2 }
        PlatformStorage.putString(keyFor(userId), brivotorJson.encodeToString(clean))
    }
}
