/*
 * Tests the home screen's notification bell and wallet on a fresh install with the guide marked
 * seen. The welcome notifications hold a reward to claim, a crew invite and a party invite. Tests
 * claim, accept, decline, clear and mark read through the bell's buttons. They then read the
 * unread count and the joined crews from the repositories. openBell waits for the home screen
 * before clicking, so every test can start with it.
 */
package com.lorvevo.strideup.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.lorvevo.strideup.FreshApp
import com.lorvevo.strideup.GuideSeen
import com.lorvevo.strideup.eventually
import com.lorvevo.strideup.core.ServiceLocator
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bell and the wallet of the home screen. */
@RunWith(RobolectricTestRunner::class)
class NotificationsWalletTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val guideSeen = GuideSeen()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<GameActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads a single value of the unread-count flow.
     */
    private fun unread() = runBlocking { ServiceLocator.notificationRepository.unreadCount.first() }

    private fun openBell() {
        waitFor("Start a run")
        rule.onNodeWithContentDescription("Notifications").performClick()
        // The welcome's last row is the party invite.
        waitFor("is starting a party run")
    }

    @Test
    fun welcomeAppearsOnceAndItsRewardReachesTheWalletOnce() {
        // A new install has the welcome unread before the bell is opened.
        eventually(rule::waitForIdle) { unread() == 3 }
        openBell()
        rule.onNodeWithText("Welcome Runner: a 30 SUP reward is waiting").assertExists()
        rule.onNodeWithText("Trailblazer Crew is starting", substring = true).assertExists()
        // Claims the welcome's 30 SUP, which the wallet check at the end looks for.
        rule.onNodeWithText("Claim").performClick()
        waitFor("Reward claimed")
        Espresso.pressBack()
        openBell()
        // Reopening the bell shows a single invite row, so the welcome was not added a second
        // time.
        assertEquals(1, rule.onAllNodesWithText("invited you", substring = true).fetchSemanticsNodes().size)
        Espresso.pressBack()
        rule.onNodeWithContentDescription("Wallet").performClick()
        // The claimed 30 SUP is the whole balance, recorded as one event reward with nothing
        // spent.
        waitFor("30.00 SUP")
        rule.onNodeWithText("Event reward").assertExists()
        rule.onNodeWithText("+30.00").assertExists()
        rule.onNodeWithText("Spent 0.00").assertExists()
    }

    @Test
    fun acceptJoinsDeclineRemovesClearKeepsPendingAndMarkReadZeroesUnread() {
        openBell()
        rule.onNodeWithText("Claim").performClick()
        waitFor("Reward claimed")
        // Index 1 is the crew invite for night_runners; index 0 is the party invite, as the last
        // test shows.
        rule.onAllNodesWithText("Accept")[1].performClick()
        eventually(rule::waitForIdle) { runBlocking { "night_runners" in ServiceLocator.crewRepository.joinedCrewIds.first() } }
        // The accepted invite keeps no buttons: only the party invite's Decline is left.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Decline").fetchSemanticsNodes().size == 1 }
        // Declining the party invite removes its row, so no Trailblazer text remains.
        rule.onNodeWithText("Decline").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Trailblazer", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Clearing removes the claimed welcome row.
        rule.onNodeWithText("Clear all").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Reward claimed")).fetchSemanticsNodes().isEmpty() }
        // The accepted invite is done and goes; nothing pending is left, so the list is empty.
        waitFor("All caught up")
        assertEquals(0, unread())
        // Seeding again brings back unread rows, among them the unclaimed reward and the invite,
        // for the mark-read and clear checks.
        runBlocking { ServiceLocator.notificationRepository.seedWelcome() }
        waitFor("invited you")
        assertTrue(unread() > 0)
        rule.onNodeWithText("Mark all read").performClick()
        eventually(rule::waitForIdle) { unread() == 0 }
        // Clear all keeps what still waits for an answer.
        rule.onNodeWithText("Clear all").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("invited you", substring = true).assertExists()
        rule.onNodeWithText("Claim").assertExists()
    }

    @Test
    fun acceptingThePartyInviteOpensThatCrewsLobby() {
        openBell()
        // Index 0 is the party invite from Trailblazer Crew; accepting it goes straight to that
        // crew's lobby.
        rule.onAllNodesWithText("Accept")[0].performClick()
        waitFor("PARTY LOBBY")
        rule.onNodeWithText("Trailblazer Crew").assertExists()
    }
}
