/*
 * Sends an update for one server role as a JSON POST and shows the server's message, or a default,
 * as a toast. On success it reloads the server's custom roles and then its members, so both lists
 * reflect the change.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

suspend fun AppViewModel.updateCustomRole(
        permissions: Map<String, Boolean>,
        sid: Int,
        roleId: Int,

        name: String,

        colorHex: String?,
) {
        val perms = JSONObject()
        permissions.forEach { (k, v) -> perms.put(k, v) }
        // roleId is sent under both role_id and id, and the name is trimmed before sending.
        val body =
                JSONObject().put("action", "update").put("_method", "PUT")
                        .put("server_id", sid).put("role_id", roleId)
                        .put("id", roleId).put("name", name.trim())
                        .put("color", colorHex).put("permissions", perms)
        val r = api.post("servers/custom_roles.php", body)
        showToast(
                r.message.ifBlank { if (r.success) "Rol güncellendi."
                else "Rol güncellenemedi." },
                !r.success
        )
        if (r.success) {
                loadServerCustomRoles(sid)
                loadMembers(sid)
        }
}
