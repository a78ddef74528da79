/*
 * Tests the profile tab of GameActivity with the guide marked seen. Pages are reached through
 * open(), which scrolls the profile list to a row before clicking it. Each test then checks text
 * on the page, rows written to the database, or preferences read back through ServiceLocator. One
 * test recreates the activity and another resets the game data, to show what is stored and what is
 * cleared.
 */
package com.lorvevo.strideup.ui

import android.app.Application
import android.app.LocaleManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.lorvevo.strideup.FreshApp
import com.lorvevo.strideup.GuideSeen
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.data.local.DailyStepsEntity
import com.lorvevo.strideup.data.local.SneakerEntity
import com.lorvevo.strideup.eventually
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The profile tab and the pages it leads to. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val guideSeen = GuideSeen()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<GameActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun openProfile() {
        waitFor("Start a run")
        rule.onNodeWithContentDescription("Profile", useUnmergedTree = true).performClick()
        waitFor("My runner")
    }

    private fun open(row: String) {
        // Expects exactly one scrollable node on screen and brings the row into view before the
        // click.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(row))
        rule.onNodeWithText(row).performClick()
    }

    @Test
    fun profileLinksReachEachPage() {
        openProfile()
        // Each pair is a profile row and text that its page shows; after each visit, back must
        // return to the profile.
        listOf(
            "Wallet" to "BALANCE", "Achievements" to "Total progress", "Analytics" to "LAST 7 DAYS",
            "Notifications" to "Push notifications", "Privacy" to "Your data", "Help & support" to "Frequently asked",
            "Connected apps" to "Coming soon", "Language" to "System default",
        ).forEach { (row, page) ->
            open(row)
            waitFor(page)
            Espresso.pressBack()
            waitFor("My runner")
        }
        // Replaying reopens the guide at step 1 of 12, and Skip closes it again.
        open("Replay the guide")
        waitFor("1 / 12")
        rule.onNodeWithText("Skip").performClick()
    }

    @Test
    fun achievementsFilterByGradeAndShowOneNewlyReached() {
        openProfile()
        open("Achievements")
        waitFor("0 of 65 unlocked")
        runBlocking {
            // 12,000 steps today, over the 8,000 goal, reaches one achievement while the page is
            // open, so the count must update live.
            ServiceLocator.database.dailyStepsDao().upsert(DailyStepsEntity(LocalDate.now().toEpochDay(), 12_000, 8_000, 0))
        }
        waitFor("1 of 65 unlocked")
        // A sneaker row written straight to the database unlocks a second achievement.
        runBlocking { ServiceLocator.database.itemDao().insert(SneakerEntity(0, "fire", "common", 0, 1, true, 0)) }
        waitFor("2 of 65 unlocked") // Own 1 sneakers
        // Filtering by Bronze keeps the 10,000-step achievement and hides the 50,000-step one.
        rule.onAllNodesWithText("Bronze")[0].performClick()
        rule.onNodeWithText("Walk 10,000 steps").assertExists()
        rule.onNodeWithText("Walk 50,000 steps").assertDoesNotExist()
    }

    @Test
    fun resettingTheGameDataLeavesItAsANewInstall() {
        // Joining a crew before launch gives the reset something to undo.
        runBlocking { ServiceLocator.crewRepository.join("striders") }
        openProfile()
        open("Privacy")
        open("Reset")
        waitFor("Your game data was deleted.")
        // After the reset the crews are still listed but none is joined, as on a new install.
        eventually(rule::waitForIdle) {
            ServiceLocator.crewRepository.crews.value.let { crews -> crews.isNotEmpty() && crews.none { it.joined } }
        }
    }

    @Test
    fun aNotificationSettingSurvivesARestart() {
        openProfile()
        open("Notifications")
        waitFor("Goal reminder")
        // The goal reminder starts on and one click turns it off; after recreate it must still be
        // off, so the choice is stored outside the activity.
        rule.onNodeWithTag("pref_goal_reminder").assertIsOn().performClick()
        rule.activityRule.scenario.recreate()
        waitFor("Goal reminder")
        rule.onNodeWithTag("pref_goal_reminder").assertIsOff()
    }

    @Test
    fun choosingALanguageSetsTheAppLocaleAndIsKept() {
        openProfile()
        open("Language")
        waitFor("System default")
        rule.onNodeWithTag("language-ko").performClick()
        eventually(rule::waitForIdle) { runBlocking { ServiceLocator.userPrefs.language.first() } == "ko" }
        // The choice also reaches the platform: LocaleManager's application locales read back as
        // ko.
        assertEquals("ko", app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
    }
}
