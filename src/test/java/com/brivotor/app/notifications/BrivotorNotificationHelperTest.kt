/*
 * Calls BrivotorNotificationHelper directly and reads what it stored or posted through
 * Robolectric's shadow of NotificationManager. The PendingIntent behind each tap or action is
 * turned back into its Intent to check the target component, action and extras. A message
 * notification is tied to its message key, so a repeated delivery of the same key is checked
 * against the first.
 */
package com.brivotor.app.notifications

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the background notifications rest on: forward-only cursors, dedupe and tap targets. */
@RunWith(RobolectricTestRunner::class)
class BrivotorNotificationHelperTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val nm = shadowOf(manager)

    /**
     * Posting notifications is granted before each test, since newer Android versions can refuse
     * to post without it.
     */
    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * The shadow returns the Intent the PendingIntent was created from.
     */
    private fun PendingIntent.intent(): Intent = shadowOf(this).savedIntent

    /**
     * first throws if no action has that title, which fails the test.
     */
    private fun Notification.action(title: String) = actions.first { it.title == title }

    @Test
    fun watermarksOnlyMoveForward() {
        BrivotorNotificationHelper.updateDmCursorWatermark(app, 40)
        BrivotorNotificationHelper.updateDmCursorWatermark(app, 12)
        BrivotorNotificationHelper.updateServerCursorWatermark(app, 7)
        assertEquals(40, BrivotorNotificationHelper.getDmCursorWatermark(app))
        assertEquals(7, BrivotorNotificationHelper.getServerCursorWatermark(app))
        // Raising the server cursor from 7 to 9 is accepted, so higher values always replace the
        // stored one.
        BrivotorNotificationHelper.updateServerCursorWatermark(app, 9)
        assertEquals(9, BrivotorNotificationHelper.getServerCursorWatermark(app))
    }

    @Test
    fun messagePostsOncePerKeyAndOpensTheDmOrRepliesToIt() = runBlocking {
        // Each call delivers the same message key dm_501 for conversation 33 from sender 8.
        suspend fun deliver() = BrivotorNotificationHelper.showMessageNotification(
            context = app, messageKey = "dm_501", isDm = true, conversationId = 33, senderId = 8,
            senderName = "Ayşe", chatTitle = null, content = "selam", avatarUrl = "",
        )
        deliver()
        // single() also checks that exactly one notification was posted.
        val n = nm.allNotifications.single()
        assertEquals("Ayşe", n.extras.getString(Notification.EXTRA_TITLE))

        // Tapping opens MainActivity with the navigation type open_dm, the conversation id and the
        // sender id.
        val tap = n.contentIntent.intent()
        assertEquals("com.brivotor.app.MainActivity", tap.component?.className)
        assertEquals("open_dm", tap.getStringExtra("brivotor_nav_type"))
        assertEquals(33, tap.getIntExtra("brivotor_convo_id", 0))
        assertEquals(8, tap.getIntExtra("brivotor_caller_id", 0))

        // Yanıtla is a direct-reply action; its remote input's result key names where the typed
        // text arrives, and its intent goes to BrivotorDirectReplyReceiver with the conversation
        // id and the DM flag.
        val reply = n.action("Yanıtla")
        assertEquals("brivotor_direct_reply_text", reply.remoteInputs.single().resultKey)
        val replyIntent = reply.actionIntent.intent()
        assertEquals(BrivotorDirectReplyReceiver::class.java.name, replyIntent.component?.className)
        assertEquals("com.brivotor.app.ACTION_DIRECT_REPLY", replyIntent.action)
        assertEquals(33, replyIntent.getIntExtra("brivotor_convo_id", 0))
        assertTrue(replyIntent.getBooleanExtra("is_dm", false))
        // The receiver confirms on this id, so it must be the posted notification's id.
        assertNotNull(nm.getNotification(replyIntent.getIntExtra("notif_id", 0)))

        // The same message again (socket, then poll) does not come back once it was dismissed.
        manager.cancelAll()
        deliver()
        // After cancelAll, a second delivery of dm_501 posts nothing, so the key is remembered
        // apart from the notification itself.
        assertEquals(0, nm.size())
    }

    @Test
    fun incomingCallAnswersIntoTheAppAndDeclinesThroughTheReceiver() = runBlocking {
        BrivotorNotificationHelper.showIncomingCallNotification(
            app, callId = 71, conversationId = 12, callerId = 5, isGroup = false,
            title = "Mert", avatarUrl = "https://app.example/5.png",
        )
        val n = nm.allNotifications.single()

        // Answering opens the app with accept_dm_call and carries the call id, conversation id,
        // caller id, group flag, name and avatar as extras.
        val answer = n.action("Yanıtla").actionIntent.intent()
        assertEquals("accept_dm_call", answer.getStringExtra("brivotor_nav_type"))
        assertEquals(71, answer.getIntExtra("brivotor_call_id", 0))
        assertEquals(12, answer.getIntExtra("brivotor_convo_id", 0))
        assertEquals(5, answer.getIntExtra("brivotor_caller_id", 0))
        assertEquals(false, answer.getBooleanExtra("brivotor_is_group", true))
        assertEquals("Mert", answer.getStringExtra("brivotor_caller_name"))
        assertEquals("https://app.example/5.png", answer.getStringExtra("brivotor_avatar_url"))

        // Declining is a broadcast action that carries the call id and the conversation id.
        val decline = n.action("Reddet").actionIntent.intent()
        assertEquals("com.brivotor.app.ACTION_DECLINE_CALL", decline.action)
        assertEquals(71, decline.getIntExtra("brivotor_call_id", 0))
        assertEquals(12, decline.getIntExtra("brivotor_convo_id", 0))
        // The full-screen intent only opens the app; it must not accept the call by itself.
        assertNull(n.fullScreenIntent.intent().getStringExtra("brivotor_nav_type"))
    }

    @Test
    fun cancellingTheIncomingCallRemovesItsNotification() = runBlocking {
        BrivotorNotificationHelper.showIncomingCallNotification(
            app, callId = 72, conversationId = 13, callerId = 6, isGroup = true, title = "Grup (Ali)", avatarUrl = "",
        )
        assertEquals(1, nm.size())
        // cancelIncomingCallNotification needs no call id to remove the notification.
        BrivotorNotificationHelper.cancelIncomingCallNotification(app)
        assertEquals(0, nm.size())
    }
}
