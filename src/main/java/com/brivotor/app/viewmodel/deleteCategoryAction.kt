/*
 * Deletes a category over POST with a DELETE method override, then reloads channels and members on
 * success.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.deleteCategoryAction(sid: Int, categoryId: Int) {
        val body = JSONObject()
            .put("_method", "DELETE")
            .put("action", "delete")
            .put("server_id", sid)
            .put("category_id", categoryId)
            .put("id", categoryId)
        val res = api.post("servers/categories.php", body)
        showToast(res.message.ifBlank { if (res.success) "Kategori silindi." else "Kategori silinemedi." }, !res.success)
        if (res.success) loadChannelsAndMembers(sid)
    }
