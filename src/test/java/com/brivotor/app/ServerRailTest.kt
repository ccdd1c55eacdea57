package com.brivotor.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server rail: selecting a server, making a folder and changing the order, kept in the user settings. */
@RunWith(RobolectricTestRunner::class)
class ServerRailTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }

    @Test
    fun selectGroupIntoAFolderAndReorderAreSaved() {
        val token = StubServer.createAccount(StubServer.uniqueName("rail"))
        val ids = listOf("Alfa", "Beta", "Gama").map { StubServer.post(token, "servers/create.php", JSONObject().put("name", it)).getInt("server_id") }
        api.saveToken(token)
        val first = app.launch()
        app.waitFor("Gama")
        app.tap("Beta")
        app.waitFor("METIN KANALLARI")
        assertTrue(app.screenTexts().contains("Beta"))

        // Gama held and dragged half a slot up lands on Beta: a folder of the two, where Beta stood.
        app.drag("Gama", (-30).dp)
        var settings = StubServer.get(token, "users/settings.php").getJSONObject("settings")
        val folder = settings.getJSONArray("server_folders").getJSONObject(0)
        assertEquals(listOf(ids[1], ids[2]), (0 until 2).map { folder.getJSONArray("server_ids").getInt(it) })
        assertEquals(listOf("s:${ids[0]}", "f:${folder.getString("id")}"), (0 until 2).map { settings.getJSONArray("server_order").getString(it) })

        // Alfa dragged a slot down goes below the folder.
        app.drag("Alfa", 60.dp)
        settings = StubServer.get(token, "users/settings.php").getJSONObject("settings")
        assertEquals(listOf("f:${folder.getString("id")}", "s:${ids[0]}"), (0 until 2).map { settings.getJSONArray("server_order").getString(it) })

        // A new start reads the folder back: Beta and Gama are inside it, folded.
        first.close()
        app.launch()
        app.waitFor("Alfa")
        rule.waitUntil(10_000) { !app.isShowing("Beta") && !app.isShowing("Gama") }
    }
}
