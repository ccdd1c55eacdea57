/*
 * Exercises the app's background notification path against the stub server. This covers
 * BrivotorRealtimeService's poll and socket, the receivers behind notification buttons, the boot
 * receiver, and MainActivity's handling of a tapped notification's intent. JUnit builds a new
 * instance for each test, so each test gets two fresh accounts, the user and a friend. The
 * friend's posts through StubServer are what the app must turn into notifications. signedIn stores
 * the user's token and identity and marks the activity as not visible before every test. Each test
 * reads what was posted from the notification manager's shadow, and close tears down the service
 * or activity the test made.
 */
package com.brivotor.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.app.RemoteInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.notifications.BrivotorAppVisibility
import com.brivotor.app.notifications.BrivotorBootAndKeepaliveReceiver
import com.brivotor.app.notifications.BrivotorCallActionReceiver
import com.brivotor.app.notifications.BrivotorDirectReplyReceiver
import com.brivotor.app.notifications.BrivotorNotificationHelper
import com.brivotor.app.notifications.BrivotorRealtimeService
import com.brivotor.app.notifications.relayServerMention
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import com.brivotor.app.viewmodel.AppViewModel
import io.socket.client.Manager
import io.socket.engineio.client.Socket as EngineSocket
import io.socket.engineio.parser.Packet
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The background: the realtime service's poll turning another user's message into a notification,
 * the notification's reply and call buttons, and taps on the notifications opening the app there.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundNotificationsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val application by lazy { ApplicationProvider.getApplicationContext<Application>() }
    private val api by lazy { BrivotorApi(application) }
    /**
     * The shadow lists every notification posted, so tests can count them and read their extras,
     * buttons and intents.
     */
    private val nm by lazy { shadowOf(application.getSystemService(NotificationManager::class.java)) }

    /**
     * These run at construction, once per test instance, so every test talks to accounts no other
     * test has touched.
     */
    private val me = StubServer.uniqueName("deniz")
    private val meToken = StubServer.createAccount(me)
    private val myId = StubServer.userId(meToken)
    private val friend = StubServer.uniqueName("ozan")
    private val friendToken = StubServer.createAccount(friend)
    private var service: ServiceController<BrivotorRealtimeService>? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun signedIn() {
        // Granting the permission up front means posting a notification is never refused for lack
        // of it.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        api.saveToken(meToken)
        BrivotorNotificationHelper.saveUserSessionIdentity(application, myId, me)
        // With the activity marked hidden, the service's path for an app in the background is the
        // one under test.
        BrivotorAppVisibility.isActivityVisible.set(false)
    }

    // The app's activity is not closed after the test (closing it waits for ever, as in the call test); its view model
    // is cleared, so its socket and collectors stop.
    @After
    fun close() {
        // Only a test that called createdService leaves a controller here; the others skip this.
        service?.destroy()
        scenario?.onActivity { it.viewModelStore.clear() }
    }

    /** The service as the system creates it, before any start command (so no loop or socket of its own). */
    private fun createdService(): BrivotorRealtimeService = Robolectric.buildService(BrivotorRealtimeService::class.java).also { service = it }.create().get()

    /**
     * Returns the server's answer, whose "message" object carries the new id that the cursor
     * checks compare against.
     */
    private fun friendSays(conversationId: Int, text: String) =
        StubServer.post(friendToken, "dm/messages.php", JSONObject().put("conversation_id", conversationId).put("content", text))

    /**
     * The friend opens the conversation with the user's id and gets back its id, which every
     * message and call in it is posted under.
     */
    private fun conversationWithFriend() =
        StubServer.post(friendToken, "dm/conversations.php", JSONObject().put("action", "open").put("user_id", myId)).getJSONObject("conversation").getInt("id")

    /**
     * first throws if no button has that title, so a missing button fails the test at once.
     */
    private fun Notification.action(title: String) = actions.first { it.title == title }

    /** The first text channel of a server the friend made and the user joined. */
    private fun channelOfTheFriendsServer(): JSONObject {
        // The friend owns the server and the user joins with the invite code from the create
        // response, so the user is a member who does not own it.
        val created = StubServer.post(friendToken, "servers/create.php", JSONObject().put("name", "Ekip"))
        val serverId = created.getInt("server_id")
        StubServer.post(meToken, "servers/join.php", JSONObject().put("server_id", serverId).put("invite_code", created.getJSONObject("server").getString("invite_code")))
        val channels = StubServer.get(friendToken, "servers/channels.php?server_id=$serverId").getJSONArray("channels")
        // The channel object also carries server_id, which the socket test reads.
        return (0 until channels.length()).map { channels.getJSONObject(it) }.first { it.getString("type") == "text" }
    }

    @Test
    fun aMessageWhileTheAppIsHiddenBecomesANotificationWhoseReplyPostsTheAnswer() = runBlocking {
        val convo = conversationWithFriend()
        friendSays(convo, "eski mesaj")
        val svc = createdService()
        // The first poll only takes the cursor: history is no news.
        svc.runWakefulPollOnce()
        // Only the message posted before the first poll exists at this point, so zero
        // notifications means history was skipped.
        assertEquals(0, nm.size())
        friendSays(convo, "Neredesin?")
        svc.runWakefulPollOnce()
        // single fails if the poll posted more than one notification, so exactly one new message
        // gives exactly one notification.
        val n = nm.allNotifications.single()
        assertEquals(friend, n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Neredesin?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The reply typed into the notification goes to the conversation.
        val reply = n.action("Yanıtla")
        // A copy of the saved intent of the reply button's PendingIntent is handed straight to the
        // receiver, as the system would deliver it.
        val intent = Intent(shadowOf(reply.actionIntent).savedIntent)
        // The typed answer is stored under the key the receiver is given, as the system's remote
        // input does.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("brivotor_direct_reply_text").build()), intent, Bundle().apply { putCharSequence("brivotor_direct_reply_text", "Geliyorum") })
        BrivotorDirectReplyReceiver().onReceive(application, intent)
        // The reply is posted asynchronously, so the check repeats until the friend's view of the
        // conversation holds the user's answer.
        app.waitWhileTimePasses {
            val msgs = StubServer.get(friendToken, "dm/messages.php?conversation_id=$convo").getJSONArray("messages")
            (0 until msgs.length()).any { msgs.getJSONObject(it).getString("content") == "Geliyorum" && msgs.getJSONObject(it).getInt("user_id") == myId }
        }
        // Using single here also proves that the outcome replaces the original notification rather
        // than adding a second one.
        fun noteTitle() = nm.allNotifications.single().extras.getString(Notification.EXTRA_TITLE)
        app.waitWhileTimePasses { noteTitle() == "Yanıt gönderildi" }
        // Signed out, the reply posts nothing, and the note says it was not sent.
        api.saveToken(null)
        BrivotorDirectReplyReceiver().onReceive(application, intent)
        app.waitWhileTimePasses { noteTitle() == "Yanıt gönderilemedi" }
    }

    @Test
    fun thePollNotifiesOnlyOthersMessagesAboveTheCursorAndMovesItForward() = runBlocking {
        val convo = conversationWithFriend()
        val first = friendSays(convo, "bir").getJSONObject("message").getInt("id")
        val svc = createdService()
        svc.runWakefulPollOnce()
        // After the first poll the cursor sits on the newest message id even though nothing was
        // notified.
        assertEquals(first, BrivotorNotificationHelper.getDmCursorWatermark(application))
        // The user's own message (from another device) moves the cursor but is no notification.
        val own = StubServer.post(meToken, "dm/messages.php", JSONObject().put("conversation_id", convo).put("content", "benden")).getJSONObject("message").getInt("id")
        svc.runWakefulPollOnce()
        assertEquals(own, BrivotorNotificationHelper.getDmCursorWatermark(application))
        assertEquals(0, nm.size())
        friendSays(convo, "iki")
        friendSays(convo, "üç")
        svc.runWakefulPollOnce()
        // Both messages above the cursor get a notification each. They are sorted because the
        // order in which they were posted is not part of the check.
        assertEquals(listOf("iki", "üç"), nm.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.sorted())
    }

    @Test
    fun thePollNotifiesAMentionInAChannelOfTheUsersServer() = runBlocking {
        val channel = channelOfTheFriendsServer()
        fun say(text: String) = StubServer.post(friendToken, "channels/messages.php", JSONObject().put("channel_id", channel.getInt("id")).put("content", text))
        // This mention predates the service, so the first poll only takes it into the cursor.
        say("@$me eski")
        val svc = createdService()
        svc.runWakefulPollOnce()
        say("herkese selam")
        say("@$me bakar mısın")
        svc.runWakefulPollOnce()
        val n = nm.allNotifications.single()
        assertEquals("#${channel.getString("name")}", n.extras.getString(Notification.EXTRA_TITLE))
        // The channel notification's title is the channel name after "#", and its text is the
        // author, a colon, and the content.
        assertEquals("$friend: @$me bakar mısın", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun serverMessagesNotifyOnlyOnAMentionOrAReplyToTheUserCountedOncePerMessage() = runBlocking {
        val svc = createdService()
        // Ids are 900_000 plus the argument, so msg(7) has id 900_007, which the server cursor
        // must end on. The default author is another user.
        fun msg(id: Int, content: String, authorId: Int = 900_001) =
            JSONObject().put("id", 900_000 + id).put("user_id", authorId).put("server_id", 41).put("channel_id", 7).put("channel_name", "genel").put("content", content)
        val prefs = application.getSharedPreferences("brivotor_read_state_prefs", 0)
        // Messages 1 to 3 must stay silent. Message 1 has no mention, message 2 mentions the user
        // but is the user's own, and message 3 names the user without "@".
        svc.notifyServerMessageIfMentionedJson(msg(1, "selam herkese"), 41)
        svc.notifyServerMessageIfMentionedJson(msg(2, "<@$myId> bakar mısın", authorId = myId), 41)
        svc.notifyServerMessageIfMentionedJson(msg(3, "${me.uppercase()} ile konuştum"), 41)
        assertEquals(0, nm.size())
        // Messages 4 to 7 each notify. Message 4 uses the id form, message 5 uses "@" with the
        // name in another case, message 6 is "@everyone", and message 7 is a reply to the user.
        // That gives four notifications, with message 7 titled with "↩".
        svc.notifyServerMessageIfMentionedJson(msg(4, "<@$myId> bakar mısın"), 41)
        svc.notifyServerMessageIfMentionedJson(msg(5, "hey @${me.uppercase()}"), 41)
        svc.notifyServerMessageIfMentionedJson(msg(6, "@everyone toplantı"), 41)
        svc.notifyServerMessageIfMentionedJson(msg(7, "katılıyorum").put("reply_user_id", myId), 41)
        assertEquals(4, nm.size())
        assertEquals(listOf("#genel", "#genel", "#genel", "↩ #genel"), nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE).orEmpty() }.sorted())
        // The per-server mention count lives in the read-state preferences under the server id,
        // four after the four notifying messages.
        assertEquals(4, prefs.getInt("srv_mentions_41", -1))
        // The same message from the socket (its server id from the event) counts no further.
        svc.relayServerMention(msg(6, "@everyone toplantı"), JSONObject().put("server_id", 41))
        assertEquals(4, prefs.getInt("srv_mentions_41", -1))
        assertEquals(900_007, BrivotorNotificationHelper.getServerCursorWatermark(application))
    }

    @Test
    fun theBackgroundSocketJoinsTheUsersServerRoomsOnEachConnect() {
        val servers = listOf(channelOfTheFriendsServer().getInt("server_id"), StubServer.post(meToken, "servers/create.php", JSONObject().put("name", "Kulüp")).getInt("server_id"))
        val svc = createdService()
        svc.connectBackgroundSocketIfNeeded()
        // What the socket sends, read off each connection it opens (a reconnect opens a new one).
        val manager = svc.bgSocket!!.io()
        // The Manager's private engine field is read by reflection to reach each connection's
        // engine socket.
        val engine = Manager::class.java.getDeclaredField("engine").apply { isAccessible = true }
        val joined = java.util.Collections.synchronizedList(mutableListOf<Int>())
        // On each open, every packet the new engine socket creates is scanned. A packet such as
        // ["join_server",42] adds 42 to joined.
        manager.on(Manager.EVENT_OPEN) {
            (engine.get(manager) as EngineSocket).on(EngineSocket.EVENT_PACKET_CREATE) { (packet) ->
                Regex("\\[\"join_server\",(\\d+)]").find((packet as Packet<*>).data.toString())?.let { joined += it.groupValues[1].toInt() }
            }
        }
        // Two servers mean two joins on the first connection: the friend's server the user joined
        // and the user's own.
        app.waitWhileTimePasses { joined.size == 2 }
        (engine.get(manager) as EngineSocket).close()
        app.waitWhileTimePasses { joined.size == 4 }
        // Chunks of two are sorted per connection. For servers 12 and 5, joined [12,5,5,12]
        // becomes [5,12,5,12], which equals the sorted list twice.
        assertEquals(servers.sorted() + servers.sorted(), joined.chunked(2).flatMap { it.sorted() })
    }

    @Test
    fun theIncomingCallNotificationsDeclineDeclinesOnTheServer() = runBlocking {
        val convo = conversationWithFriend()
        StubServer.post(friendToken, "dm/call.php", JSONObject().put("action", "start").put("conversation_id", convo))
        // The poll that sees the friend's active call posts the incoming-call notification.
        createdService().runWakefulPollOnce()
        val n = nm.allNotifications.single()
        assertEquals(friend, n.extras.getString(Notification.EXTRA_TITLE))

        // The decline button's saved intent goes straight to the call receiver.
        BrivotorCallActionReceiver().onReceive(application, shadowOf(n.action("Reddet").actionIntent).savedIntent)
        // The friend's sync, without consuming signals, stops showing an active call once the
        // decline reaches the server.
        app.waitWhileTimePasses { !StubServer.get(friendToken, "dm/call.php?action=sync&consume_signals=0").has("active") }
        // The call notification is removed along with the call.
        assertEquals(0, nm.size())
    }

    @Test
    fun bootWithASessionWakesTheServiceAndWithoutOneDoesNothing() {
        BrivotorBootAndKeepaliveReceiver().onReceive(application, Intent(Intent.ACTION_BOOT_COMPLETED))
        // nextStartedService takes the start off Robolectric's queue, so the later check sees only
        // starts made after this one.
        assertEquals(BrivotorRealtimeService.ACTION_WAKEUP_SYNC, shadowOf(application).nextStartedService?.action)
        api.saveToken(null)
        BrivotorBootAndKeepaliveReceiver().onReceive(application, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(application).nextStartedService)
    }

    /** The app signed in, on its first screen. */
    private fun startApp(): AppViewModel {
        lateinit var vm: AppViewModel
        // ViewModelProvider on the activity returns the activity's own view model, so the test
        // reads the same state the screen shows.
        scenario = app.launch().onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        app.waitFor("Sunucular")
        return vm
    }

    private fun tap(intent: Intent) {
        // The intent reaches the running activity as a new intent, as a tap on a notification does
        // for the open app.
        scenario!!.onActivity { deliverNewIntent(it, intent) }
        rule.waitForIdle()
    }

    @Test
    fun whileTheAppIsOpenItsSocketNotifiesADmAMentionElsewhereAndAFriendRequest() = runBlocking {
        val channel = channelOfTheFriendsServer()
        val convo = conversationWithFriend()
        startApp()
        // Waiting for the app's realtime connection first means the three events below arrive
        // while it listens.
        app.waitForRealtime(scenario!!)
        friendSays(convo, "Neredesin?")
        StubServer.post(friendToken, "channels/messages.php", JSONObject().put("channel_id", channel.getInt("id")).put("content", "@$me bakar mısın"))
        val stranger = StubServer.newAccount("selin")
        StubServer.post(stranger.token, "friends/request.php", JSONObject().put("action", "send").put("username", me))
        // The DM, the mention in the friend's server and the stranger's friend request each yield
        // one notification.
        app.waitWhileTimePasses { nm.size() == 3 }
        // Each notification is turned into its title, a colon and its text, and both lists are
        // sorted, since the order they were posted in is not fixed.
        assertEquals(
            listOf("#${channel.getString("name")}: $friend: @$me bakar mısın", "$friend: Neredesin?", "Arkadaşlık isteği: ${stranger.name} sana arkadaşlık isteği gönderdi").sorted(),
            nm.allNotifications.map { "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }.sorted(),
        )
    }

    @Test
    fun tappingAMessageNotificationOpensItsDm() = runBlocking {
        val convo = conversationWithFriend()
        friendSays(convo, "Bakar mısın?")
        startApp()
        // The notification is posted directly through the helper, so only the tap's handling is
        // tested, not how the notification came to be.
        BrivotorNotificationHelper.showMessageNotification(
            context = application, messageKey = "dm_tap_$convo", isDm = true, conversationId = convo,
            senderId = StubServer.userId(friendToken), senderName = friend, chatTitle = null, content = "Bakar mısın?", avatarUrl = "",
        )
        tap(shadowOf(nm.allNotifications.single().contentIntent).savedIntent)
        // The DM screen's input hint names the friend, and the earlier message shows in its
        // history.
        app.waitFor("@$friend kişisine mesaj gönder")
        app.waitFor("Bakar mısın?")
    }

    @Test
    fun tappingAChannelMessageNotificationOpensTheChannel() = runBlocking {
        val serverId = StubServer.post(meToken, "servers/create.php", JSONObject().put("name", "Kulüp")).getInt("server_id")
        val channels = StubServer.get(meToken, "servers/channels.php?server_id=$serverId").getJSONArray("channels")
        val channelId = (0 until channels.length()).map { channels.getJSONObject(it) }.first { it.getString("type") == "text" }.getInt("id")
        val vm = startApp()
        // The channel must be in the loaded state before the tap, or opening it by id could find
        // nothing.
        app.waitWhileTimePasses { vm.state.value.channels.any { it.id == channelId } }
        BrivotorNotificationHelper.showMessageNotification(
            context = application, messageKey = "ch_tap_$channelId", isDm = false, serverId = serverId, channelId = channelId,
            senderId = 1, senderName = friend, chatTitle = "#genel", content = "@$me bak", avatarUrl = "",
        )
        tap(shadowOf(nm.allNotifications.single().contentIntent).savedIntent)
        // The tap opens the chat pane, and the active channel must be the one named in the
        // notification.
        app.waitWhileTimePasses { vm.state.value.isServerChatPaneOpen }
        assertEquals(channelId, vm.state.value.activeChannel?.id)
    }

    @Test
    fun tappingAFriendRequestNotificationOpensTheRequests() = runBlocking {
        StubServer.post(friendToken, "friends/request.php", JSONObject().put("action", "send").put("username", me))
        startApp()
        BrivotorNotificationHelper.showFriendRequestNotification(application, StubServer.userId(friendToken), friend, "")
        tap(shadowOf(nm.allNotifications.single().contentIntent).savedIntent)
        // The requests list shows a count of one for the friend's pending request, with the
        // friend's name listed.
        app.waitFor("GELEN İSTEKLER (1)")
        assertTrue(app.isShowing(friend))
    }
}
