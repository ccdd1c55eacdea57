/*
 * Checks JsonParsers against hand-written server JSON, pinning the fallbacks and conversions the
 * parsers apply: string ids to numbers, alternate key names, a JSON-array string of attachment
 * URLs, trimmed reply text and dropped empty reactions. Each test builds one JSONObject, parses it
 * and asserts field by field. Robolectric runs them so org.json behaves as it does on a device.
 */
package com.brivotor.app.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonParsersTest {

    @Test
    fun messageWithAttachmentsReplyReactionsAndPoll() {
        val msg = JsonParsers.parseMessage(
            JSONObject(
                """{"id": 41, "channel_id": "7", "sender_id": 3, "sender_username": "ayse",
                "content": "Hangisi?", "attachment_url": "[\"https://app.example/a.png\", \"https://app.example/b.mp4\"]",
                "reply_to_id": 40, "reply_sender_id": 5, "reply_author_username": "mehmet", "reply_content": "  selam  ",
                "reactions": [{"emoji": "👍", "count": 2, "user_reacted": true}, {"emoji": "😂", "count": 0}],
                "poll": {"options": [{"id": 0, "text": "Pizza", "votes": 3, "user_voted": 1}, {"id": 1, "label": "Döner", "count": 2}]}}""",
            ),
        )
        // channel_id arrives as the string "7" and is parsed to the number 7.
        assertEquals(7, msg.channelId)
        // sender_id fills userId here; the next test reads it from user_id when sender_id is
        // absent.
        assertEquals(3, msg.userId)
        assertEquals("ayse", msg.displayName)
        // attachment_url holds a JSON array encoded as a string, and it is decoded into both URLs
        // in order.
        assertEquals(listOf("https://app.example/a.png", "https://app.example/b.mp4"), msg.attachmentUrls)
        assertEquals(40, msg.replyToId)
        assertEquals(5, msg.replyToUserId)
        assertEquals("mehmet", msg.replyAuthor)
        // reply_content "  selam  " is trimmed to selam.
        assertEquals("selam", msg.replyContent)
        // The 😂 reaction with count 0 is dropped, leaving only 👍 with its count 2 and user_reacted
        // true.
        assertEquals(listOf(ReactionItem("👍", 2, true)), msg.reactions)
        val poll = msg.poll!!
        // The poll has no question of its own, so it takes the message content.
        assertEquals("Hangisi?", poll.question)
        // totalVotes is the sum over the options: votes 3 on the first plus count 2 on the second
        // gives 5.
        assertEquals(5, poll.totalVotes)
        // An option's text is read from text, or from label when text is absent.
        assertEquals(listOf("Pizza", "Döner"), poll.options.map { it.text })
        // user_voted 1 reads as true; the option without that key reads as false.
        assertEquals(listOf(true, false), poll.options.map { it.votedByMe })
    }

    @Test
    fun messageWithoutReplyOrPoll() {
        // Here attachment_url is a plain URL, not an encoded array, and it becomes a one-item
        // list.
        val msg = JsonParsers.parseMessage(JSONObject("""{"id": 1, "user_id": 2, "content": "x", "attachment_url": "https://app.example/c.png"}"""))
        assertNull(msg.replyToId)
        assertNull(msg.poll)
        assertEquals(listOf("https://app.example/c.png"), msg.attachmentUrls)
    }

    /** A decor path with a leading slash resolves as the same path without it: a bare name goes under its folder. */
    @Test
    fun decorPathsWithALeadingSlash() {
        val user = JsonParsers.parseUserProfile(JSONObject("""{"id": 3, "member_frame": "/altin.png", "member_theme": "/membertheme/gece.png"}"""))
        assertEquals("https://app.example/memberframe/altin.png", user.memberFrameUrl)
        assertEquals("https://app.example/membertheme/gece.png", user.memberThemeUrl)
    }

    @Test
    fun dmConversationPrefersTheNestedRecipient() {
        val convo = JsonParsers.parseDmConversation(
            JSONObject(
                """{"conversation_id": 12, "recipient_username": "eski", "is_accepted": false, "unread_count": 4,
                "recipient": {"id": 9, "username": "zeynep", "display_name": "Zeynep", "status": "idle", "avatar": "https://app.example/z.png"},
                "last_message": {"content": "Görüşürüz", "created_at": "2026-12-01 10:00:00"}}""",
            ),
        )
        // The flat recipient_username eski loses to the nested recipient, whose id, username,
        // display_name, status and avatar fill the fields below.
        assertEquals(12, convo.conversationId)
        assertEquals(9, convo.recipientId)
        assertEquals("zeynep", convo.recipientUsername)
        assertEquals("Zeynep", convo.title)
        assertEquals("idle", convo.status)
        assertEquals("https://app.example/z.png", convo.avatarUrl)
        // lastMessageText comes from the nested last_message content.
        assertEquals("Görüşürüz", convo.lastMessageText)
        assertEquals(4, convo.unreadCount)
        // is_accepted false marks the conversation as a request.
        assertTrue(convo.isRequest)
        assertFalse(convo.isGroup)
    }

    @Test
    fun groupConversationCountsParticipantsAndMarksTheOwner() {
        val convo = JsonParsers.parseDmConversation(
            JSONObject("""{"id": 3, "type": "group", "title": "Ekip", "creator_id": 1, "participants": [{"id": 1, "username": "a"}, {"user_id": 2, "username": "b"}]}"""),
        )
        // type group makes it a group; one participant carries its id under id and the other under
        // user_id, and both are counted.
        assertTrue(convo.isGroup)
        assertEquals(2, convo.participantCount)
        // Only the participant whose id equals creator_id 1 is marked as the owner.
        assertEquals(listOf(true, false), convo.participants.map { it.isOwner })
        // This group has no is_accepted key and is not a request.
        assertFalse(convo.isRequest)
    }

    @Test
    fun serverMembershipFollowsThePendingFlag() {
        val pending = JsonParsers.parseServer(JSONObject("""{"id": 5, "name": "Oyun", "membership_status": "pending", "member_count": 12}"""))
        // membership_status pending sets isPending, and such a server is not joined.
        assertTrue(pending.isPending)
        assertFalse(pending.isJoined)
        // member_count fills primaumMembers.
        assertEquals(12, pending.primaumMembers)
        val joined = JsonParsers.parseServer(JSONObject("""{"id": 6, "server_type": "loca", "loca_tag": "OYN", "is_member": 1, "icon": "https://app.example/i.png"}"""))
        // is_member 1 counts as joined, server_type loca sets isLoca, and icon fills iconUrl.
        assertTrue(joined.isJoined)
        assertTrue(joined.isLoca)
        assertEquals("https://app.example/i.png", joined.iconUrl)
        // loca_tag is only checked as present.
        assertNotNull(joined.locaTag)
    }
}
