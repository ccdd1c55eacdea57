/*
 * Replaces a member's role list on a server, then refreshes the member list on success or toasts
 * an error otherwise.
 */
package com.brivotor.app.viewmodel

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AppViewModel.setMemberRolesRequest(roleIds: List<Int>, sid: Int, targetUserId: Int) {
    // Role ids go as a JSON array; an empty list sends an empty array.
    val roleArray = JSONArray().also { arr -> roleIds.forEach { arr.put(it) } }
    val body = JSONObject()
        .put("action", "set_member_roles")
        .put("server_id", sid)
        .put("user_id", targetUserId)
        .put("role_ids", roleArray)
    val result = api.post("servers/roles.php", body)
    if (result.success) {
        showToast("Üye rolleri güncellendi.")
        loadMembers(sid)
    } else {
        showToast(result.message.ifBlank { "Rol güncellenemedi." }, true)
    }
}
