/*
 * Shows the call popup for a DM call set as active on the ongoing-call bridge, and checks that its
 * Bitir button sends the hang-up broadcast explicitly to BrivotorCallActionReceiver and finishes
 * the popup.
 */
package com.brivotor.app.notifications

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrivotorCallPopupActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun showsTheCallAndHangsUpLikeTheNotification() {
        // The bridge's state is set before launch so the popup has a call to show.
        BrivotorOngoingCallBridge.update(true, isDmCall = true, title = "Ayşe", subtitle = "Özel görüşme")
        val scenario = ActivityScenario.launch(BrivotorCallPopupActivity::class.java)
        rule.onNodeWithText("Ayşe").assertExists()
        rule.onNodeWithText("Bitir").performClick()
        // single() fails unless exactly one broadcast was sent.
        val sent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).broadcastIntents.single()
        assertEquals("com.brivotor.app.ACTION_HANGUP_CALL", sent.action)
        assertEquals(BrivotorCallActionReceiver::class.java.name, sent.component?.className)
        scenario.onActivity { assertEquals(true, it.isFinishing) }
        // The bridge's state outlives the activity, so it is set back to inactive to leave no
        // active call for later tests.
        BrivotorOngoingCallBridge.update(false)
        scenario.close()
    }
}
