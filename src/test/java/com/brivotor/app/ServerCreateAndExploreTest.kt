/*
 * Checks from the UI that a server can be created from the rail and that a server found by name on
 * the explore page can be joined. Each test then confirms the outcome against the stub server's
 * list of the user's servers and roles. startSignedIn creates a uniquely named account, stores its
 * token, launches the app and waits for the explore entry, so the rail is ready before any tap.
 */
package com.brivotor.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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

/** Creating a server from the rail's "+", and finding one on the explore page to join. */
@RunWith(RobolectricTestRunner::class)
class ServerCreateAndExploreTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }

    /**
     * Returns the new account's token so the test can query the stub as the same user.
     */
    private fun startSignedIn(prefix: String) = StubServer.createAccount(StubServer.uniqueName(prefix)).also {
        api.saveToken(it)
        app.launch()
        app.waitFor("Sunucu Keşfet")
    }

    /** The user's servers by name, with the user's role in each. */
    private fun myServers(token: String): Map<String, String> {
        val arr = StubServer.get(token, "servers/index.php").getJSONArray("servers")
        // Maps each server name to the user's role in it; with duplicate names, associate keeps
        // the last one.
        return (0 until arr.length()).map { arr.getJSONObject(it) }.associate { it.getString("name") to it.getString("user_role") }
    }

    @Test
    fun createAServer() {
        val token = startSignedIn("kurucu")
        app.tap("Sunucu Ekle")
        app.type("Sunucu Adı", "Kitap Kulübü")
        app.type("Açıklama", "Haftanın kitabı")
        app.tap("Oluştur")
        app.waitFor("METIN KANALLARI")
        assertTrue("Kitap Kulübü" in app.screenTexts())
        // The map has exactly one entry, so the new account is in this server alone and is its
        // owner.
        assertEquals(mapOf("Kitap Kulübü" to "owner"), myServers(token))
    }

    @Test
    fun exploreFindsAServerAndJoinsIt() {
        val name = StubServer.uniqueName("Keşif ")
        // Another account creates the server before the launch, so the explorer is not yet a
        // member.
        StubServer.post(StubServer.createAccount(StubServer.uniqueName("sahip")), "servers/create.php", JSONObject().put("name", name))
        val token = startSignedIn("gezgin")
        app.tap("Sunucu Keşfet")
        // The search term is the part of the unique name after its first space.
        app.type("Topluluk ara", name.substringAfter(' '))
        // A member count of one shows the owner is still the only member, so the explorer has not
        // joined yet.
        app.waitFor("1 üye")
        app.tap("Katıl")
        app.waitFor("METIN KANALLARI")
        assertTrue(name in app.screenTexts())
        // Joining through explore gives the member role rather than owner.
        assertEquals(mapOf(name to "member"), myServers(token))
    }
}
