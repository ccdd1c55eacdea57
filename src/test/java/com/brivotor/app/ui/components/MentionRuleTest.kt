package com.brivotor.app.ui.components

import com.brivotor.app.model.UserProfile
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which messages the chat highlights as mentioning the user: @name as a whole word, <@id>, @everyone; not the name inside a word. */
class MentionRuleTest {
    private val me = UserProfile(id = 7, username = "ayse664649", displayName = "Ayşe", avatarUrl = "")

    @Test
    fun onlyAWholeAtNameOrTheUsersIdIsAMention() {
        assertTrue(doesMessageMentionMe("@ayse664649 bak", me))
        assertTrue(doesMessageMentionMe("selam @AYSE664649.", me))
        assertTrue(doesMessageMentionMe("<@7> gel", me))
        assertFalse(doesMessageMentionMe("Dün kahveayse664649 adlı bir hesap gördüm", me))
        assertFalse(doesMessageMentionMe("ayse664649 geldi", me))
        assertFalse(doesMessageMentionMe("@ayse6646490 kim", me))
        assertFalse(doesMessageMentionMe("x@ayse664649", me))
    }
}
