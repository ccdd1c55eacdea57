/*
 * Posts the server folder and server order arrays together as one save_settings request, and
 * swallows any error so callers never learn whether the save worked.
 */
package com.brivotor.app.viewmodel

import org.json.JSONArray
import org.json.JSONObject

internal class PersistRailStateSave(
    private val foldersJson: JSONArray,
    private val orderJson: JSONArray,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        try {
            val settingsPayload = JSONObject()
                .put("server_folders", foldersJson)
                .put("server_order", orderJson)
            // The response is never read, so a save the server rejects looks the same as one that
            // succeeded.
            model.api.post("users/settings.php", JSONObject().put("action", "save_settings").put("settings", settingsPayload))
        } catch (_: Throwable) {
            // Saving the rail state is best effort; failures are ignored.
        }
    }
}
