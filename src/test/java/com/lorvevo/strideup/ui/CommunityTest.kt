/*
 * Tests GameActivity's community area: board search, category filter and new posts, crew creation,
 * joining a flash run, and the party lobby leading into a shared run. FreshApp and GuideSeen run
 * before the activity launches, and each test enters through the Community tab from the home
 * screen. Crew state is checked in ServiceLocator.crewRepository as well as on screen, and the
 * lobby test sets up a joined crew and a sneaker level there first.
 */
package com.lorvevo.strideup.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTextClearance
import com.lorvevo.strideup.FreshApp
import com.lorvevo.strideup.GuideSeen
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.eventually
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val guideSeen = GuideSeen()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<GameActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    private fun openCommunity() {
        waitFor("Start a run")
        rule.onNodeWithContentDescription("Community", useUnmergedTree = true).performClick()
        waitFor("Flash runs")
    }

    private fun scrollTo(text: String) {
        // Uses the first scrollable container; performScrollToNode also reaches lazy-list items
        // that are not yet composed.
        rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true))
    }

    @Test
    fun boardSearchesFiltersAndTakesANewPost() {
        openCommunity()
        rule.onNodeWithText("Search").performTextInput("zzz")
        waitFor("Nothing matches “zzz”.")
        // Clears the search through the field, which now shows the query.
        rule.onNodeWithText("zzz").performTextClearance()
        rule.onNodeWithText("Tips").performClick()
        scrollTo("Warm up for five minutes")
        // The Tips filter hides posts of other kinds, such as the 10K post.
        gone("First 10K done!")
        // The filter chips have scrolled off with the list, so it is scrolled back to reach All.
        scrollTo("Posts")
        scrollTo("All")
        rule.onNodeWithText("All").performClick()
        scrollTo("First 10K done!")

        rule.onNodeWithText("Write").performClick()
        rule.onNodeWithTag("post-title").performTextInput("Rainy day loop")
        rule.onNodeWithTag("post-body").performTextInput("Who is in tomorrow?")
        rule.onNodeWithText("Post").performClick()
        // Posting returns to the board, where the new post must be listed.
        waitFor("Board")
        scrollTo("Rainy day loop")
    }

    @Test
    fun aNewCrewOpensItsBoardAndJoinsTheUser() {
        openCommunity()
        rule.onNodeWithText("Crews").performClick()
        rule.onNodeWithText("Create a crew").performClick()
        rule.onNodeWithTag("crew-name").performTextInput("Dawn Patrol")
        rule.onNodeWithTag("crew-area").performTextInput("Seoul · Jongno")
        rule.onNodeWithText("DP").assertExists() // the badge the crew gets
        rule.onNodeWithText("Create crew").performClick()
        // Creating the crew opens its page, which offers the party lobby.
        waitFor("Open party lobby")
        rule.onNodeWithText("Dawn Patrol").assertExists()
        // The repository must count the new crew among the joined ones.
        val mine = runBlocking { ServiceLocator.crewRepository.joinedCrewIds.first() }
        assertTrue(mine.any { ServiceLocator.crewRepository.crewOf(it)?.name == "Dawn Patrol" })
    }

    @Test
    fun aFlashRunOpensJoinsAndListsTheUser() {
        openCommunity()
        // The run's title appears more than once, and the first node is opened.
        rule.onAllNodesWithText("Sunset 5K at Yeouido")[0].performClick()
        waitFor("Join this run")
        rule.onNodeWithText("Join this run").performClick()
        waitFor("You are in · leave")
        scrollTo("See who is in")
        rule.onNodeWithText("See who is in").performClick()
        waitFor("Host Minho")
        // The list names the host and folds the remaining runners into a count.
        rule.onNodeWithText("+5 more runners").assertExists()
    }

    @Test
    fun thePartyLobbyGetsReadyAndRuns() {
        // Joins a crew and sets sneaker level 3 before the screens open, so the lobby is offered
        // and the runner's row shows that level.
        runBlocking {
            ServiceLocator.crewRepository.join("striders")
            ServiceLocator.userPrefs.setSneakerLevel(3)
        }
        openCommunity()
        rule.onNodeWithText("Crews").performClick()
        waitFor("Open party lobby")
        rule.onNodeWithText("Open party lobby").performClick()
        waitFor("PARTY LOBBY")
        waitFor("Lv.3") // the runner's own row
        rule.onNodeWithText("Ready").performClick()
        // The other members get ready over time, so each round moves the main looper clock by a
        // second and lets Compose settle.
        eventually({ ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); rule.waitForIdle() }) {
            rule.onAllNodes(hasText("Everyone is ready")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Start the party run").performClick()
        waitFor("Running together")
        rule.onNodeWithText("Go to the run").performClick()
        // Going to the run ends on the home screen's start.
        waitFor("Start a run")
    }
}
