/*
 * Chat rendering tests. They launch a bare ComponentActivity under Robolectric, show the dark
 * conversation view with a fixed list, and read the laid-out text nodes. Headers are counted by
 * how often an author's display name appears. Divider placement is checked by comparing the top
 * edges of text nodes. Grouping of two messages is also checked directly through
 * shouldGroupWithPrevious, without any UI.
 */
package com.brivotor.app.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The chat view's rules on a list it is handed: which messages carry their author's header, where
 * the date and new-message dividers fall. Tall screen, so every message is laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ChatViewRulesTest {
    /**
     * An empty compose rule is used because the activity is launched by hand through
     * ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Author 1 is named "Ayşe Kaya" and every other author "Burak Can". This lets the count of
     * each name stand for that author's headers.
     */
    private fun message(id: Int, author: Int, createdAt: String, content: String, replyToId: Int? = null, ephemeral: Boolean = false) =
        ChatMessage(
            id = id,
            channelId = 0,
            userId = author,
            username = "u$author",
            displayName = if (author == 1) "Ayşe Kaya" else "Burak Can",
            avatarUrl = "",
            content = content,
            createdAt = createdAt,
            replyToId = replyToId,
            isEphemeral = ephemeral,
        )

    private fun show(messages: List<ChatMessage>, firstUnreadId: Int) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The activity is registered with the shadow package manager so that ActivityScenario can
        // resolve and launch it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent {
                // The current user, id 3, wrote none of the messages. firstUnreadId decides where
                // the new-message divider goes. Every callback does nothing.
                NativeChatConversationViewDark(
                    messages = messages,
                    isChannel = false,
                    currentUser = UserProfile(id = 3, username = "ben", displayName = "Ben", avatarUrl = ""),
                    firstUnreadId = firstUnreadId,
                    isLoading = false,
                    hasMoreMessages = false,
                    isLoadingOlder = false,
                    onLoadOlderMessages = {},
                    suppressedPreviewKeys = emptySet(),
                    composerHint = "Mesaj yaz",
                    onSend = { _, _, _ -> },
                    onEdit = { _, _ -> },
                    onToggleReaction = { _, _ -> },
                    onDismissPreviewUrl = { _, _, _ -> },
                    onImageClick = {},
                    onUserClick = {},
                    onCopied = {},
                )
            }
        }
        // Waiting for idle lets composition and layout settle before nodes are queried.
        rule.waitForIdle()
    }

    /**
     * fetchSemanticsNode fails unless exactly one node matches, so this is only used on texts that
     * appear once.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun headersBreakOnAuthorTimeReplyDayAndTheUnreadMark() {
        show(
            listOf(
                message(1, 1, "2024-03-15 10:00:00", "bir"),
                message(2, 1, "2024-03-15 10:02:00", "iki"), // same author within five minutes: no header
                message(3, 1, "2024-03-15 10:09:00", "üç"), // seven minutes later: header
                message(4, 1, "2024-03-15 10:10:00", "dört", replyToId = 3), // a reply: header
                message(5, 2, "2024-03-15 10:11:00", "beş"), // another author: header
                message(6, 2, "2024-03-16 10:11:30", "altı"), // the next day: date divider and header
                message(7, 2, "2024-03-16 10:12:00", "yedi"), // first unread: divider and header
                message(8, 2, "2024-03-16 10:12:30", "sekiz"), // no header
            ),
            firstUnreadId = 7,
        )
        // Trace: Ayşe's headers fall on messages 1, 3 and 4. Burak's fall on 5, 6 and 7, so each
        // name counts 3.
        assertEquals(3, rule.onAllNodesWithText("Ayşe Kaya").fetchSemanticsNodes().size)
        assertEquals(3, rule.onAllNodesWithText("Burak Can").fetchSemanticsNodes().size)
        // Date dividers are written as day, Turkish month name and year.
        assertTrue(top("15 Mart 2024") < top("bir"))
        assertTrue(top("beş") < top("16 Mart 2024") && top("16 Mart 2024") < top("altı"))
        // Only the first unread message gets the divider, so the text appears once.
        assertEquals(1, rule.onAllNodesWithText("Yeni Mesajlar").fetchSemanticsNodes().size)
        assertTrue(top("altı") < top("Yeni Mesajlar") && top("Yeni Mesajlar") < top("yedi"))
    }

    @Test
    fun groupingNeedsReadableStampsAndNoEphemeralSide() {
        val first = message(1, 1, "2024-03-15T10:00:00.000Z", "bir")
        // A gap of 4:59 is within the grouping window. The first stamp carries milliseconds and
        // the second does not, yet both are read.
        assertTrue(shouldGroupWithPrevious(first, message(2, 1, "2024-03-15T10:04:59Z", "iki")))
        assertFalse(shouldGroupWithPrevious(first, message(2, 1, "", "iki")))
        // A stamp earlier than the previous message does not group, even though it is close in
        // time.
        assertFalse(shouldGroupWithPrevious(first, message(2, 1, "2024-03-15T09:59:00Z", "iki")))
        assertFalse(shouldGroupWithPrevious(first, message(2, 1, "2024-03-15T10:01:00Z", "iki", ephemeral = true)))
        // With no previous message there is nothing to group with.
        assertFalse(shouldGroupWithPrevious(null, first))
    }
}
