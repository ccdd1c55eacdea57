/*
 * Deletes a community cosmetic. The kind picks the endpoint, and any kind other than frame or
 * theme goes to the popovers one.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.DecorItem
import org.json.JSONObject

internal suspend fun AppViewModel.deleteCommunityDecorAction(kind: String, item: DecorItem) {
        val path = when (kind) {
            "frame" -> "users/member_frames.php?action=delete"
            "theme" -> "users/member_themes.php?action=delete"
            else -> "users/member_popovers.php?action=delete"
        }
        // item.id is sent under all three id keys along with dbId, so this one body serves
        // whichever endpoint was chosen.
        val body = JSONObject().put("db_id", item.dbId).put("frame_id", item.id).put("theme_id", item.id).put("popover_id", item.id)
        val res = api.post(path, body)
        showToast(res.message.ifBlank { if (res.success) "Silindi." else "Silinemedi." }, !res.success)
        // After a successful delete, both the catalogs and the user's own profile are reloaded.
        if (res.success) { loadCosmeticCatalogs(); refreshMeProfile() }
    }
