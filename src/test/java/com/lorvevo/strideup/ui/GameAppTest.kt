/*
 * Drives the app shell in Robolectric by hosting MainScaffold in a bare ComponentActivity, with a
 * NavHostController the test keeps so routes can be opened directly as well as by clicking. The
 * rules run outer to inner: FreshApp, then the seeding rule, which stores data and marks the guide
 * seen, then the compose rule, which launches the activity. Each test calls start(), waits for the
 * stored step count to appear on home, and then moves through screens by clicks, nav.navigate on
 * the UI thread and Espresso back presses, checking each stop by its text.
 */
package com.lorvevo.strideup.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.espresso.Espresso
import com.lorvevo.strideup.FreshApp
import com.lorvevo.strideup.GuideSeen
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.data.local.DailyStepsEntity
import com.lorvevo.strideup.data.local.WalkSessionEntity
import com.lorvevo.strideup.ui.theme.StrideUpTheme
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The game app's shell: home, its links, the routes that have screens, and the guide. */
@RunWith(RobolectricTestRunner::class)
class GameAppTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    /** Today's steps and one finished session are stored before the app starts; the guide is marked seen. */
    @get:Rule(order = 1)
    val data = object : GuideSeen() {
        // runBlocking makes the suspend DAO writes finish before the next rule launches the
        // activity, so home reads them on its first load.
        override fun before(): Unit = runBlocking {
            super.before()
            val db = ServiceLocator.database
            // 4,200 steps against an 8,000 goal for today's epoch day; the home figures the first
            // test waits for come from this row.
            db.dailyStepsDao().upsert(DailyStepsEntity(LocalDate.now().toEpochDay(), 4_200, 8_000, 0))
            // The 12.5 and 1_500 come back in Analytics as +12.50 and 25:00, which matches 1,500
            // seconds read as minutes and seconds.
            db.walkSessionDao().insert(WalkSessionEntity(0, System.currentTimeMillis(), 1_500, 3_100, 2.4, 12.5, 1, "CLEAN", 9.0))
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Assigned inside setContent, so it can only be used after start().
     */
    private lateinit var nav: NavHostController

    private fun start() {
        rule.setContent {
            nav = rememberNavController()
            StrideUpTheme { MainScaffold(nav) }
        }
    }

    /**
     * Times out and fails if no node contains the text within five seconds; the data loads
     * asynchronously, so an immediate assert could run too early.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun homeShowsTodaysFiguresAndAnalyticsShowsStoredSessions() {
        start()
        waitFor("4,200")
        rule.onNodeWithText("Daily goal 8,000 steps").assertExists()
        rule.onNodeWithText("3.20 km today").assertExists()
        rule.onNodeWithText("Analytics").performClick()
        waitFor("+12.50")
        rule.onNodeWithText("25:00", substring = true).assertExists()
        Espresso.pressBack()
        waitFor("4,200")
    }

    @Test
    fun rankingShowsTheUsersPlace() {
        start()
        waitFor("4,200")
        // navigate is called on the UI thread, where the NavController is used.
        rule.runOnUiThread { nav.navigate("ranking") }
        waitFor("MY POSITION")
        // #11 out of 11 runners puts the user last.
        rule.onNodeWithText("#11").assertExists()
        rule.onNodeWithText("of 11 runners").assertExists()
        rule.onNodeWithText("Factions").performClick()
        waitFor("Faction race")
        // A faction's name gets the row's spare width; the share column beside it keeps its own.
        val name = rule.onNodeWithText("Lightning").getBoundsInRoot()
        val share = rule.onAllNodesWithText("My share", substring = true)[0].getBoundsInRoot()
        assertTrue("$name $share", share.left - name.left > 120.dp)
    }

    @Test
    fun crewBoardOpensFromItsRouteAndJoins() {
        start()
        waitFor("4,200")
        rule.runOnUiThread { nav.navigate(Routes.crewBoard("night_runners")) }
        waitFor("Night Runners")
        waitFor("Thursday night loop")
        rule.onNodeWithText("Join crew").performClick()
        waitFor("Open party lobby")
        Espresso.pressBack()
        waitFor("4,200")
    }
}
