/*
 * Checks the first-launch guide on a fresh app that, unlike the other screen tests, does not mark
 * the guide seen. The test waits for step 1 of 12 and presses Next eleven times to reach step 12.
 * It then finishes the tour, waits for the stored flag, and recreates the activity to show the
 * tour stays away.
 */
package com.lorvevo.strideup.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorvevo.strideup.FreshApp
import com.lorvevo.strideup.eventually
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.ui.guide.GuideTour
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuideTourTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    // The tour is an object: no earlier test's step carries over.
    @get:Rule(order = 1)
    val stopped = object : ExternalResource() {
        override fun before() = GuideTour.stop()
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<GameActivity>()

    @Test
    fun guideWalksItsStepsOnFirstLaunchAndIsNotShownAgain() {
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("1 / 12")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Your steps").assertExists()
        repeat(11) {
            // Each step spotlights its target (the empty collection has none to show).
            val key = GuideTour.current!!.key
            // The key is passed as the condition's description, so a timeout names the step whose
            // target never reported its bounds.
            rule.waitUntil(key, 5_000) { key == "items_collection" || key in GuideTour.bounds }
            rule.onNodeWithText("Next").performClick()
        }
        rule.onNodeWithText("12 / 12").assertExists()
        rule.onNodeWithText("Let's go").performClick()
        // Finishing stores the seen flag asynchronously, so the check repeats, idling the UI,
        // until the preference reads true.
        eventually(rule::waitForIdle) { runBlocking { ServiceLocator.userPrefs.guideSeen.first() } }
        rule.onNodeWithText("12 / 12").assertDoesNotExist()
        rule.activityRule.scenario.recreate()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Start a run")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("1 / 12").assertDoesNotExist()
    }
}
