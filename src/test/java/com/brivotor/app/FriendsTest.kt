/*
 * Drives MainActivity under Robolectric while a stub server plays the backend. Each test builds
 * its accounts, and any friendship or pending request, through StubServer calls. It then calls
 * start() to sign in and launch, acts through AppDriver taps or the view model, and checks what
 * the server kept with StubServer reads. The view model is taken from the launched activity inside
 * start(), so vm works only after that call. onMain runs view-model calls on the main thread and
 * then waits for Compose to settle.
 */
package com.brivotor.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import coil.intercept.Interceptor
import coil.request.ErrorResult
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import com.brivotor.app.ui.screens.acceptFriendRequestAction
import com.brivotor.app.ui.screens.declineFriendRequestAction
import com.brivotor.app.viewmodel.AppViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Friend requests and the notifications screen, from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    /**
     * An empty compose rule owns no activity: each test launches MainActivity itself through
     * app.launch, and the rule drives whatever Compose content that activity shows.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    /**
     * Lazy, so the Application is fetched from ApplicationProvider on first use inside a test
     * rather than while the instance is built.
     */
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }

    /**
     * JUnit builds a new instance for every test method, so each test gets a fresh account and
     * token here before any test code runs.
     */
    private val me = StubServer.uniqueName("arda")
    private val meToken = StubServer.createAccount(me)
    /**
     * Assigned only inside start(); reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vm: AppViewModel
    /**
     * Null until start() runs, so close() does nothing for a test that never launched the
     * activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Signs the app in as [me] and waits for the shell. */
    private fun start() {
        // The token is stored before launching so the activity comes up signed in as me, not on
        // the sign-in screen.
        api.saveToken(meToken)
        scenario = app.launch().onActivity {
            // An activity-scoped ViewModelProvider returns the same AppViewModel instance the
            // activity's screens use, so calls on vm reach the live UI.
            vm = ViewModelProvider(it)[AppViewModel::class.java]
            // No pictures: a picture arriving while Compose waits for idle can keep it busy here.
            Coil.setImageLoader(ImageLoader.Builder(it).components { add(Interceptor { chain -> ErrorResult(null, chain.request, IllegalStateException()) }) }.build())
        }
        // Waiting for the servers tab label ensures the signed-in shell is up before any test taps
        // a tab.
        app.waitFor("Sunucular")
    }

    @After fun close() { scenario?.close() }

    private fun onMain(block: () -> Unit) {
        // runOnIdle runs the block on the main thread once Compose is idle, and waitForIdle lets
        // the recompositions it triggers finish before the next step.
        rule.runOnIdle(block)
        rule.waitForIdle()
    }

    private fun sendRequest(fromToken: String, toUsername: String) {
        StubServer.post(fromToken, "friends/request.php", JSONObject().put("action", "send").put("username", toUsername))
    }

    /** The usernames in one list of friends/index.php as the token's user sees it. */
    private fun names(token: String, key: String): List<String> {
        // Each entry is an object with a username. For two entries the result is two usernames in
        // server order, which the equality asserts depend on.
        val arr = StubServer.get(token, "friends/index.php").getJSONArray(key)
        return (0 until arr.length()).map { arr.getJSONObject(it).getString("username") }
    }

    /**
     * Returns name to token, so tests can destructure it as (name, token).
     */
    private fun account(prefix: String): Pair<String, String> = StubServer.uniqueName(prefix).let { it to StubServer.createAccount(it) }

    @Test
    fun aFriendIsMessagedFromTheListAndTheirDmOpensFromTheNotifications() {
        val (friend, friendToken) = account("ece")
        sendRequest(friendToken, me)
        // Index 0 assumes this new account has exactly one incoming request, the one just sent.
        val requestId = StubServer.get(meToken, "friends/index.php").getJSONArray("incoming_requests").getJSONObject(0).getInt("request_id")
        StubServer.post(meToken, "friends/request.php", JSONObject().put("action", "accept_request").put("request_id", requestId))
        start()
        app.tap("Bildirimler")
        app.tap("ARKADAŞLIK İSTEKLERİ")
        app.tap("Mesaj Gönder")
        app.waitFor("@$friend kişisine mesaj gönder")
        // The friend opens a conversation addressed to my user id, and its id is needed to post
        // the message.
        val conversation = StubServer.post(friendToken, "dm/conversations.php", JSONObject().put("action", "open").put("user_id", StubServer.userId(meToken))).getJSONObject("conversation").getInt("id")
        // Posting from the friend's side leaves the message unread for me.
        StubServer.post(friendToken, "dm/messages.php", JSONObject().put("conversation_id", conversation).put("content", "Akşam buluşalım mı?"))
        // Leaves for the servers tab and reopens notifications, where the new message must then be
        // listed under MESAJLAR with a count of one.
        app.tap("Sunucular")
        app.tap("Bildirimler")
        app.waitFor("MESAJLAR (1)")
        app.tap("Akşam buluşalım mı?")
        app.waitFor("@$friend kişisine mesaj gönder")
        // Opening the DM from the notification must reset the server's unread count for that
        // single conversation to 0.
        assertEquals(0, StubServer.get(meToken, "dm/conversations.php").getJSONArray("conversations").getJSONObject(0).getInt("unread_count"))
    }

    @Test
    fun sentRequestIsListedAsOutgoing() {
        val (friend, friendToken) = account("bora")
        start()
        app.tap("Bildirimler")
        app.tap("ARKADAŞLIK İSTEKLERİ")
        app.type("@kullanıcı_adı", "@$friend")
        app.tap("Gönder")
        // Outgoing section with one entry, in the pending state, naming the friend.
        app.waitFor("GÖNDERİLEN İSTEKLER (1)")
        app.waitFor("Beklemede")
        app.waitFor("@$friend")
        // On the server, the recipient must see exactly one incoming request, from me.
        assertEquals(listOf(me), names(friendToken, "incoming_requests"))
    }

    @Test
    fun acceptingAnIncomingRequestMakesBothFriends() {
        val (friend, friendToken) = account("cem")
        sendRequest(friendToken, me)
        start()
        // Opens the friends screen straight through the view model instead of tapping through
        // notifications.
        onMain { vm.openFriendsScreen(true) }
        app.waitFor("GELEN İSTEKLER (1)")
        app.tap("Kabul Et")
        app.waitFor("Tümü (1)")
        // Polls for up to 20 seconds until the incoming requests header is no longer on screen
        // after the accept.
        rule.waitUntil(20_000) { !app.isShowing("GELEN İSTEKLER") }
        // Both sides must now list each other as their only friend.
        assertEquals(listOf(friend), names(meToken, "friends"))
        assertEquals(listOf(me), names(friendToken, "friends"))
    }

    @Test
    fun decliningRemovesTheRequestOnBothSides() {
        // Only the sender's token is checked, so the name is dropped.
        val (_, friendToken) = account("deniz")
        sendRequest(friendToken, me)
        start()
        onMain { vm.openFriendsScreen(true) }
        app.tap("Reddet")
        rule.waitUntil(20_000) { !app.isShowing("GELEN İSTEKLER") }
        // After the decline the sender has no outgoing request and no friend.
        assertEquals(emptyList<String>(), names(friendToken, "outgoing_requests"))
        assertEquals(emptyList<String>(), names(friendToken, "friends"))
    }

    @Test
    fun cancellingASentRequest() {
        val (friend, friendToken) = account("ege")
        sendRequest(meToken, friend)
        start()
        onMain { vm.openFriendsScreen(true) }
        app.waitFor("GÖNDERİLEN İSTEKLER (1)")
        app.tap("İsteği İptal Et")
        rule.waitUntil(20_000) { !app.isShowing("GÖNDERİLEN İSTEKLER") }
        // Cancelling on my side removes the request from the recipient's incoming list too.
        assertEquals(emptyList<String>(), names(friendToken, "incoming_requests"))
    }

    /** The request's row opens the friends in place of the notifications screen, so the new friend's DM opens on top. */
    @Test
    fun notificationsListAPendingRequestThatCanBeAcceptedFromThere() {
        val (friend, friendToken) = account("fatma")
        sendRequest(friendToken, me)
        start()
        app.tap("Bildirimler")
        // The empty-mentions message shows alongside the request count, so the section heading
        // appears even with no mentions.
        app.waitFor("Henüz senden bahseden bir mesaj yok.")
        app.waitFor("ARKADAŞLIK İSTEKLERİ (1)")
        // Tapping the sender's username in that section is what opens the friends screen.
        app.tap(friend)
        app.waitFor("GELEN İSTEKLER (1)")
        app.tap("Kabul Et")
        app.waitFor("Tümü (1)")
        assertEquals(listOf(me), names(friendToken, "friends"))
        app.tap("Mesaj Gönder")
        app.waitFor("@$friend kişisine mesaj gönder")
        assertFalse(vm.state.value.showNotificationsScreen)
    }

    /** The other answers the code sends: "accept"/"decline" with the ids, and accepting by username. */
    @Test
    fun acceptAndDeclineByIdsAndAcceptByUsername() {
        val (byId, byIdToken) = account("gul")
        val (declined, declinedToken) = account("hakan")
        val (byName, byNameToken) = account("irem")
        listOf(byIdToken, declinedToken, byNameToken).forEach { sendRequest(it, me) }
        start()
        onMain { vm.openFriendsScreen(true) }
        app.waitFor("GELEN İSTEKLER (3)")
        // Maps usernames to the pending request objects from view-model state; getValue throws if
        // a sender is missing.
        val incoming = vm.state.value.incomingRequests.associateBy { it.username }
        // All three answers run in one main-thread block: two through the screen's action
        // functions, one by username through the view model.
        onMain {
            acceptFriendRequestAction(vm, incoming.getValue(byId))
            declineFriendRequestAction(vm, incoming.getValue(declined))
            vm.acceptFriend(byName)
        }
        app.waitFor("Tümü (2)")
        rule.waitUntil(20_000) { !app.isShowing("GELEN İSTEKLER") }
        // Compared as sets, since the server order of the two accepted friends is not fixed.
        assertEquals(setOf(byId, byName), names(meToken, "friends").toSet())
        // The declined sender ends with no friends.
        assertEquals(emptyList<String>(), names(declinedToken, "friends"))
    }
}
