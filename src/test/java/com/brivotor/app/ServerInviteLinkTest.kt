/*
 * Launches MainActivity with VIEW intents that carry invite links, in both the app's own scheme
 * and a web form. It checks the invite preview, joining, opening a server the user already belongs
 * to, and the message for an unknown code. link() pins each intent to MainActivity, and
 * createServer returns the created server's JSON, whose invite code is put into the link.
 */
package com.brivotor.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Invite links that open the app: the preview of the server, then joining or opening it. */
@RunWith(RobolectricTestRunner::class)
class ServerInviteLinkTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val context by lazy { ApplicationProvider.getApplicationContext<Application>() }
    private val api by lazy { BrivotorApi(context) }

    /**
     * setClass makes the intent explicit, so it reaches MainActivity without intent resolution.
     */
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(context, MainActivity::class.java)

    private fun createServer(token: String, name: String) = StubServer.post(token, "servers/create.php", JSONObject().put("name", name)).getJSONObject("server")

    @Test
    fun anInviteLinkShowsTheServerAndJoinsIt() {
        val name = StubServer.uniqueName("Kulüp ")
        val server = createServer(StubServer.createAccount(StubServer.uniqueName("sahip")), name)
        val token = StubServer.createAccount(StubServer.uniqueName("davetli"))
        api.saveToken(token)
        // The invited account is not yet a member, so the preview must offer to join.
        app.launch(link("brivotor://invite/${server.getString("invite_code")}"))
        app.waitFor("Sunucu Daveti")
        app.waitFor(name)
        app.tap("Katıl")
        app.waitFor("METIN KANALLARI")
        val mine = StubServer.get(token, "servers/index.php").getJSONArray("servers")
        // The joined server now appears, by id, in the invited account's own list.
        assertTrue((0 until mine.length()).any { mine.getJSONObject(it).getInt("id") == server.getInt("id") })
    }

    @Test
    fun aLinkToAJoinedServerOpensItAndAnUnknownCodeSaysSo() {
        val token = StubServer.createAccount(StubServer.uniqueName("uye"))
        createServer(token, "Birinci")
        val second = createServer(token, "İkinci")
        api.saveToken(token)
        // The owner follows a link to their own second server, so the preview offers to open it
        // rather than join it.
        val first = app.launch(link("https://app.example/invite/${second.getString("invite_code")}"))
        app.waitFor("Sunucu Daveti")
        app.tap("Aç")
        // The first server was open; now the second's name heads the channel list.
        rule.waitUntil(10_000) { "İkinci" in app.screenTexts() }
        // The invite preview must have closed once the server opened.
        assertTrue(!app.isShowing("Sunucu Daveti"))
        // The first activity is closed before the next launch, so only one runs at a time.
        first.close()

        // The stub knows no server for this code, so the app must show the invalid-or-expired
        // message.
        app.launch(link("brivotor://gg/yok0000"))
        app.waitFor("Davet bağlantısı geçersiz veya süresi dolmuş.")
    }
}
