/*
 * Renames a server category, shows the result in a toast, and on success reloads that server's
 * channels and members.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal class RenameCategoryRun(
    private val sid: Int,
    private val categoryId: Int,
    private val newName: String,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        // The category id is sent as both category_id and id, and the name is trimmed before
        // sending.
        val res = model.api.post(
            "servers/categories.php",
            JSONObject()
                .put("_method", "PUT")
                .put("action", "update")
                .put("server_id", sid)
                .put("category_id", categoryId)
                .put("id", categoryId)
                .put("name", newName.trim()),
        )
        // A non-blank server message is shown as is; otherwise a fixed text is used, and the flag
        // is true on failure.
        model.showToast(res.message.ifBlank { if (res.success) "Kategori güncellendi." else "Kategori güncellenemedi." }, !res.success)
        if (res.success) model.loadChannelsAndMembers(sid)
    }
}
