/*
 * Creates a custom server role with a permission map, then reloads the server's roles on success.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.createCustomRole(
    perms: Map<String, Boolean>,
    sid: Int,
    name: String,
    hex: String
) {
    val permsJson = JSONObject()
    perms.forEach { (k, v) -> permsJson.put(k, v) }
    // A blank color falls back to white.
    val body = JSONObject()
        .put("server_id", sid)
        .put("name", name.trim())
        .put("color", hex.ifBlank { "#ffffff" })
        .put("permissions", permsJson)
    val res = api.post("servers/custom_roles.php", body)
    // The server message wins over the default text, and it is flagged as an error whenever
    // success is false.
    showToast(
        res.message.ifBlank { if (res.success) "Yeni rol oluşturuldu!" else "Rol oluşturulamadı." },
        !res.success
    )
    if (res.success) loadServerCustomRoles(sid)
}
