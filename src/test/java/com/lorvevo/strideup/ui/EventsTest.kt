/*
 * Tests GameActivity's events screen: the featured reward is paid into
 * ServiceLocator.rewardRepository once and stays claimed after the activity is recreated, while an
 * unfinished mission's claim is refused and the invite opens a share chooser. Results are read
 * from toasts, the balance flow and the next started activity.
 */
package com.lorvevo.strideup.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lorvevo.strideup.FreshApp
import com.lorvevo.strideup.GuideSeen
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.eventually
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val guideSeen = GuideSeen()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<GameActivity>()

    /**
     * Blocks for the balance flow's first emission, which gives its current value.
     */
    private fun balance() = runBlocking { ServiceLocator.rewardRepository.balance.first() }

    private fun openEvents() {
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Start a run")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Events", useUnmergedTree = true).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Neon Horizon")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theFeaturedEventPaysOnceAndIsStillClaimedAfterARestart() {
        openEvents()
        // The weekly countdown runs to Monday's midnight; the campaign ends 11 days after it.
        val days = ChronoUnit.DAYS.between(LocalDateTime.now(), LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).atStartOfDay())
        rule.onNodeWithText("Ends in ${days + 11} days").assertExists()
        // The first Claim belongs to the featured event.
        rule.onAllNodesWithText("Claim")[0].performClick()
        eventually(rule::waitForIdle) { balance() == 1_000.0 }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Claimed")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Reward claimed!", ShadowToast.getTextOfLatestToast())
        // After recreation the event still reads Claimed and the balance has not grown, so the
        // reward was paid once.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Neon Horizon")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Claimed").assertExists()
        assertEquals(1_000.0, balance(), 0.0)
    }

    @Test
    fun anUnfinishedEventIsRefusedAndTheInviteIsShared() {
        openEvents()
        rule.onNodeWithText("Missions").performClick()
        // The Missions filter hides Step Surge, and the second Claim is then one that is not
        // finished.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Step Surge")).fetchSemanticsNodes().isEmpty() }
        rule.onAllNodesWithText("Claim")[1].performClick()
        rule.waitForIdle()
        assertEquals("Not finished yet.", ShadowToast.getTextOfLatestToast())
        assertEquals(0.0, balance(), 0.0)
        rule.onNodeWithText("Invite").performClick()
        // The invite goes out as a chooser that wraps a send intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
    }
}
