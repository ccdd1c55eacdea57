/*
 * Joins a server, then on success reloads the joined and explore lists and switches to the servers
 * tab.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ServerModel
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun AppViewModel.joinServerRequest(server: ServerModel) {
        val body = JSONObject().put("server_id", server.id)
        // Blank invite codes are left out rather than sent empty.
        if (server.inviteCode.isNotBlank()) {
            body.put("invite_code", server.inviteCode)
        }
        val response = api.post("servers/join.php", body)
        val msg = response.message.ifBlank {
            if (response.success) "${server.name} sunucusuna katıldınız!" else "Sunucuya katılınamadı."
        }
        // The toast is flagged as an error exactly when the request failed.
        showToast(msg, !response.success)
        if (response.success) {
            loadServers(server.id, )
            loadExploreServers()
            _state.update { it.copy(activeTab = MainTab.SERVERS) }
        }
    }
