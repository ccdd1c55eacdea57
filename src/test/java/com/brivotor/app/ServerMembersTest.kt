/*
 * Checks a server's member list, roles, nicknames, bans, the profile popover, the Loca tag card
 * and role-based permissions, through the UI and by direct calls to the stub server. start()
 * builds the same base for each test: a server owned by one account, a second account as a member,
 * and an unassigned custom role. It then runs an optional seeding step and launches the app as
 * whichever account the test picks. The helpers read serverId, memberId and modRoleId, which
 * start() sets, so they must run after it.
 */
package com.brivotor.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A server's members: the list by role, roles, nicknames, moderation and the profile popover. */
@RunWith(RobolectricTestRunner::class)
class ServerMembersTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }
    /**
     * The names are unique and fixed when the test class is built; the accounts behind them are
     * created only on first use.
     */
    private val ownerName = StubServer.uniqueName("sahip")
    private val memberName = StubServer.uniqueName("uye")
    private val owner by lazy { StubServer.createAccount(ownerName) }
    private val member by lazy { StubServer.createAccount(memberName) }
    /**
     * All three stay 0 until start() sets them, so calling a helper first would query the wrong
     * ids.
     */
    private var serverId = 0
    private var memberId = 0
    private var modRoleId = 0

    /** The owner's server "Lonca" with the member in it and a role "Moderatör" (kick only), not yet given; the app runs as `asUser`. */
    private fun start(beforeLaunch: () -> Unit = {}, asUser: () -> String) {
        serverId = StubServer.post(owner, "servers/create.php", JSONObject().put("name", "Lonca")).getInt("server_id")
        StubServer.post(member, "servers/join.php", JSONObject().put("server_id", serverId))
        memberId = StubServer.get(member, "users/me.php").getJSONObject("user").getInt("id")
        // The role grants only kick_members, so holding it cannot ban or manage the server.
        modRoleId = StubServer.post(owner, "servers/custom_roles.php", JSONObject().put("server_id", serverId).put("name", "Moderatör").put("color", "#22c55e")
            .put("permissions", JSONObject().put("kick_members", true))).getJSONObject("role").getInt("id")
        beforeLaunch()
        api.saveToken(asUser())
        app.launch()
        app.waitFor("METIN KANALLARI")
    }

    /**
     * Sends the member's full list of role ids in one request.
     */
    private fun giveRoles(vararg roleIds: Int) = StubServer.post(owner, "servers/roles.php",
        JSONObject().put("action", "set_member_roles").put("server_id", serverId).put("user_id", memberId).put("role_ids", JSONArray(roleIds.toList())))

    /**
     * Read with the owner's token; returns null when the member is missing from the list, as after
     * a ban.
     */
    private fun memberJson(): JSONObject? = StubServer.get(owner, "servers/members.php?server_id=$serverId").getJSONArray("members").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull { it.getInt("id") == memberId }
    }

    /**
     * Returns the role ids in the order the stub lists them, or null when the member is null.
     */
    private fun roleIdsOf(m: JSONObject?) = m?.getJSONArray("roles")?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it).getInt("id") } }

    @Test
    fun theListGroupsMembersUnderTheirTopRole() {
        start({ giveRoles(modRoleId) }) { owner }
        app.tap("Üyeler")
        app.waitFor("MODERATÖR — 1")
        val texts = app.screenTexts()
        // Last: the user's dock under the channel list shows their own name first.
        val order = listOf("MODERATÖR — 1", memberName, "ÜYELER — 1", ownerName).map { t -> texts.indexOfLast { t in it } }
        // The screen texts are the failure message, so a wrong order shows what was on screen.
        assertTrue("$texts", order.none { it < 0 } && order == order.sorted())
    }

    @Test
    fun theOwnerGivesARoleFromTheModerationSheet() {
        start { owner }
        app.tap("Üyeler")
        app.tap("Üyeyi Yönet")
        app.tap("Moderatör")
        app.tap("Rolleri Kaydet")
        // Waits until the stub reports exactly this role for the member, and then for the role's
        // own group in the list.
        rule.waitUntil(10_000) { roleIdsOf(memberJson()) == listOf(modRoleId) }
        app.waitFor("MODERATÖR — 1")
    }

    @Test
    fun aMemberSetsTheirNicknameFromTheirProfile() {
        start { member }
        app.tap("Üyeler")
        // The index picks the second node showing the member's name.
        app.tap(memberName, 2)
        app.waitFor("ROLLER")
        // The nickname field is found by the member's name showing in it.
        app.type(memberName, "Kaptan")
        // An exact match picks the save button alone and not any longer label containing the word.
        app.tap("Kaydet", exact = true)
        rule.waitUntil(10_000) { memberJson()?.optString("nickname") == "Kaptan" }
        app.tap("Kapat")
        app.waitFor("Kaptan")
    }

    @Test
    fun aBanShowsInTheBansTabWhichLiftsIt() {
        start { owner }
        app.tap("Üyeler")
        app.tap("Üyeyi Yönet")
        // An exact match avoids the confirm button, which also contains this word.
        app.tap("Yasakla", exact = true)
        app.type("Sebep (isteğe bağlı)", "reklam")
        app.tap("Evet, Yasakla")
        // The member drops out of the members list once the ban is in place.
        rule.waitUntil(10_000) { memberJson() == null }
        app.letTimePass(4_000)
        app.tap("Geri")
        app.tap("Sunucu Ayarları")
        app.tap("Yasaklılar")
        app.waitFor("Sebep: reklam")
        assertTrue(memberName in app.screenTexts())
        app.tap("Yasağı Kaldır")
        app.waitFor("Bu sunucuda yasaklı kullanıcı bulunmuyor.")
        // Lifting the ban in the UI empties the stub's ban list too.
        assertEquals(0, StubServer.get(owner, "servers/bans.php?server_id=$serverId").getJSONArray("bans").length())
    }

    @Test
    fun aTapOnAMemberOpensTheirProfileWithTheirRoles() {
        start({ giveRoles(modRoleId) }) { owner }
        app.tap("Üyeler")
        app.waitFor("MODERATÖR — 1")
        app.tap(memberName)
        app.waitFor("ROLLER")
        // The profile shows the handle with its @ and the role given in start's seeding step.
        assertTrue("@$memberName" in app.screenTexts() && "Moderatör" in app.screenTexts())
        app.tap("Kapat")
        // Closing the profile removes its roles section from the screen.
        assertFalse(app.isShowing("ROLLER"))
    }

    /** The owner wears the tag of their unlisted Loca server: the member taps it on the owner's message, and its card joins them by the tag's invite. */
    @Test
    fun aLocaTagOnAMessageOpensItsCardWhichJoinsItsServer() {
        start({
            // The owner's second server is a Loca server tagged "gece". It is then made
            // undiscoverable with a description, and set as the tag on the owner's profile.
            val loca = StubServer.post(owner, "servers/create.php", JSONObject().put("name", "Gece Kulübü").put("is_loca", 1).put("loca_tag", "gece")).getInt("server_id")
            StubServer.post(owner, "servers/update.php", JSONObject().put("server_id", loca).put("name", "Gece Kulübü").put("description", "Geç saatler").put("is_discoverable", false))
            StubServer.post(owner, "users/profile.php", JSONObject().put("loca_tag_server_id", loca))
            // The owner posts in the first channel of the shared server, so the member sees a
            // message carrying the owner's tag.
            val genel = StubServer.get(owner, "servers/channels.php?server_id=$serverId").getJSONArray("channels").getJSONObject(0).getInt("id")
            StubServer.post(owner, "channels/messages.php", JSONObject().put("channel_id", genel).put("content", "Selam"))
        }) { member }
        app.tap("genel")
        // The tag "gece" shows in upper case on the owner's message.
        app.tap("GECE")
        app.waitFor("Geç saatler")
        app.tap("Katıl")
        // Two servers, the shared one and the Loca one, mean the join went through even though the
        // Loca server cannot be found by discovery.
        rule.waitUntil(10_000) { StubServer.get(member, "servers/index.php").getJSONArray("servers").length() == 2 }
        assertFalse(app.isShowing("Loca Sunucusu"))
    }

    /** What a member may do follows their roles, in the app and on the server. */
    @Test
    fun permissionsFollowTheMembersRoles() {
        start { member }
        // With no roles yet, the member is offered no server settings.
        assertFalse(app.isShowing("Sunucu Ayarları"))
        val managerRole = StubServer.post(owner, "servers/custom_roles.php", JSONObject().put("server_id", serverId).put("name", "Yönetim")
            .put("permissions", JSONObject().put("manage_server", true))).getJSONObject("role").getInt("id")
        // Both roles are given after the launch; selecting the server again then shows the
        // settings entry that manage_server allows.
        giveRoles(modRoleId, managerRole)
        app.tap("Lonca")
        app.waitFor("Sunucu Ayarları")
        // Kicking is the Moderatör role's; banning is nobody's here but the owner's.
        val ban = runCatching { StubServer.post(member, "servers/moderation.php", JSONObject().put("action", "ban").put("server_id", serverId).put("user_id", 1)) }
        // Neither role grants banning, so the stub refuses it with its permission message.
        assertEquals("Bu işlem için yetkiniz yok.", ban.exceptionOrNull()?.message)
        val ownerId = StubServer.get(owner, "users/me.php").getJSONObject("user").getInt("id")
        val kickOwner = runCatching { StubServer.post(member, "servers/moderation.php", JSONObject().put("action", "kick").put("server_id", serverId).put("user_id", ownerId)) }
        // Kicking is allowed by the role, yet the stub refuses it against the owner with a
        // separate message.
        assertEquals("Sunucu sahibine bu işlem uygulanamaz.", kickOwner.exceptionOrNull()?.message)
    }
}
