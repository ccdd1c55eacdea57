/*
 * Checks who may create, mark interest in and delete a server's events, both in the UI and by
 * direct calls to the stub server. The owner account is created lazily, and each test sets
 * serverId by creating a server before anything else. events() reads the server's event list with
 * a given token, so it must only be called after serverId is set.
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
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A server's events: created, marked and deleted by who may manage them; members only mark them. */
@RunWith(RobolectricTestRunner::class)
class ServerEventsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }
    /**
     * Created on first use; JUnit makes a new instance for each test, so each test gets its own
     * owner.
     */
    private val owner by lazy { StubServer.createAccount(StubServer.uniqueName("sahip")) }
    private var serverId = 0

    private fun events(token: String) = StubServer.get(token, "servers/events.php?server_id=$serverId").getJSONArray("events").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    @Test
    fun theOwnerCreatesMarksAndDeletesAnEvent() {
        // The owner creates the server through the stub before the launch, so the app opens with
        // it.
        serverId = StubServer.post(owner, "servers/create.php", JSONObject().put("name", "Kulüp")).getInt("server_id")
        api.saveToken(owner)
        app.launch()
        // The tab's label carries the event count, which is still 0 here.
        app.tap("Etkinlikler (0)")
        app.tap("Etkinlik Oluştur")
        app.type("Etkinlik Başlığı", "Turnuva")
        app.type("Başlangıç (YYYY-AA-GG SS:DD)", "2027-03-01 20:00")
        // An exact match is needed because the button that opened the dialog also contains this
        // word.
        app.tap("Oluştur", exact = true)
        app.waitFor("İlgileniyorum (0)")
        app.tap("İlgileniyorum (0)")
        // The count going from 0 to 1 shows the owner's interest was recorded.
        app.waitFor("İlgileniyorum (1)")
        app.tap("Etkinliği Sil")
        // Waits until the title leaves the screen; after that, the empty list from the stub shows
        // the deletion reached the server.
        rule.waitUntil(10_000) { !app.isShowing("Turnuva") }
        assertEquals(emptyList<JSONObject>(), events(owner))
    }

    @Test
    fun aMemberMarksInterestButCannotCreate() {
        serverId = StubServer.post(owner, "servers/create.php", JSONObject().put("name", "Kulüp")).getInt("server_id")
        // The owner creates the event through the stub, so the member finds it already there at
        // launch.
        StubServer.post(owner, "servers/events.php", JSONObject().put("action", "create").put("server_id", serverId).put("title", "Film Gecesi").put("start_time", "2027-04-02 21:00"))
        val member = StubServer.createAccount(StubServer.uniqueName("uye"))
        // Joins with no invite code.
        StubServer.post(member, "servers/join.php", JSONObject().put("server_id", serverId))
        api.saveToken(member)
        app.launch()
        app.tap("Etkinlikler (1)")
        app.tap("İlgileniyorum (0)")
        app.waitFor("İlgileniyorum (1)")
        // Neither the create control nor the delete control is offered to a plain member.
        assertFalse(app.isShowing("Etkinlik Oluştur") || app.isShowing("Etkinliği Sil"))
        val create = runCatching { StubServer.post(member, "servers/events.php", JSONObject().put("action", "create").put("server_id", serverId).put("title", "x").put("start_time", "2027-04-02 21:00")) }
        // The stub refuses a member's create call with this permission message, so the limit is
        // enforced on the server and not only hidden in the UI.
        assertEquals("Bu işlem için yetkiniz yok.", create.exceptionOrNull()?.message)
        // Read with the owner's token: the single event counts the member's one mark of interest.
        assertEquals(1, events(owner).single().getInt("interested_count"))
    }
}
