/*
 * Builds a create-server request from form input, marking it as a loca server with an optional tag
 * or as a normal one. On success it reloads servers with the new id; otherwise it shows an error
 * toast.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.numInt
import org.json.JSONObject
import java.util.Locale
import kotlin.text.take
import kotlin.text.trim

internal suspend fun AppViewModel.createServerAction(name: String, description: String, isLoca: Boolean, locaTag: String) {
        val body = JSONObject()
            .put("name", name.trim())
            .put("description", description.trim())
            .put("server_type", if (isLoca) "loca" else "normal")
            .put("is_loca", if (isLoca) 1 else 0)

        if (isLoca && locaTag.isNotBlank()) {
            // The tag is trimmed, cut to 4 characters and uppercased with Locale.ROOT, so " abcde"
            // becomes "ABCD" whatever the device locale.
            body.put("loca_tag", locaTag.trim().take(4).uppercase(Locale.ROOT))
        }

        val res = api.post("servers/create.php", body)
        if (res.success) {
            // When a "server" object exists, its id is used even if it is 0. The top-level
            // server_id is read only when that object is absent, and 0 is used when the data is
            // absent.
            val serverId = res.data?.optJSONObject("server")
                ?.let { it.numInt("id", 0) }
                ?: res.data?.numInt("server_id", 0)
                ?: 0
            showToast("Sunucu oluşturuldu!")
            loadServers(serverId)
        } else {
            showToast(res.message.ifBlank { "Sunucu oluşturulamadı." }, true)
        }
    }
