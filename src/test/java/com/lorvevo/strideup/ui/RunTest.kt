/*
 * Runs a whole run under Robolectric, from the home button through the run screen to its summary.
 * Setup grants location, activity and notification permissions, registers a shadow step counter
 * and enables GPS. deliver() hands the screen's startService intents to one WalkSessionService,
 * since Robolectric does not run them on its own. Steps and GPS fixes are pushed through the
 * SensorManager and LocationManager shadows, and seconds() advances the main looper's clock. This
 * lets the service's timer, step count and reward be checked against exact numbers.
 */
package com.lorvevo.strideup.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.lorvevo.strideup.FreshApp
import com.lorvevo.strideup.GuideSeen
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.eventually
import com.lorvevo.strideup.service.WalkSessionService
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** A run from the home screen's button to its summary, with steps and fixes fed through Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class RunTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)

    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val device = object : GuideSeen() {
        override fun before(): Unit = runBlocking {
            super.before()
            // Clears any finished run an earlier test left in the service's static state.
            WalkSessionService.dismissResult()
            shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(stepSensor)
            shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<GameActivity>()

    /**
     * One controller for the whole test, so pause, resume and finish reach the service that
     * started the run.
     */
    private var service: ServiceController<WalkSessionService>? = null

    /** Hands the intents the screen sent to the service, as the system would. */
    private fun deliver() {
        // Drains every started-service intent the screen has queued, creating the service on the
        // first one.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(WalkSessionService::class.java, intent).create()
                .also { service = it }
            controller.withIntent(intent).startCommand(0, 1)
        }
        rule.waitForIdle()
    }

    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The step counter reports a running total, so the values passed are cumulative readings, not
     * increments.
     */
    private fun steps(counter: Float) {
        shadowOf(app.getSystemService(SensorManager::class.java))
            .sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepSensor, floatArrayOf(counter)).build())
    }

    private fun fix(lat: Double, lon: Double, timeMs: Long) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // Fix times are offset by the elapsed milliseconds, so fixes 60_000 apart read as one
            // minute apart; accuracy is 5 m.
            latitude = lat; longitude = lon; time = 1_000_000 + timeMs; accuracy = 5f
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /**
     * Advances the main looper's clock by n seconds, firing timers posted for that span, then lets
     * Compose settle.
     */
    private fun seconds(n: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n))
        rule.waitForIdle()
    }

    /**
     * The first tap opens the pre-run screen and the second starts the run; deliver() must run
     * before Running can show.
     */
    private fun startFromHome() {
        waitFor("Start a run")
        rule.onNodeWithText("Start a run").performClick()
        waitFor("Ready to run")
        rule.onNodeWithText("Start a run").performClick()
        deliver()
        waitFor("Running")
    }

    @Test
    fun runFromHomeToItsSummaryWithPauseLapAndRewardThenAnalytics() {
        startFromHome()
        steps(1_000f)
        fix(37.5000, 127.0000, 0)
        seconds(60)
        steps(1_150f)
        fix(37.5018, 127.0000, 60_000) // about 200 m in a minute
        seconds(60)
        waitFor("2:00")
        rule.onNodeWithText("Lap").performClick()
        assertEquals(1, WalkSessionService.state.value.laps.size)

        rule.onNodeWithText("Pause").performClick()
        deliver()
        waitFor("Paused")
        steps(1_400f) // walked while paused: not counted
        seconds(30)
        // The 30 paused seconds add nothing: elapsed stays at the 120 reached before Pause, and
        // becomes 130 after ten more running seconds.
        assertEquals(120L, WalkSessionService.state.value.elapsedSec)
        rule.onNodeWithText("Resume").performClick()
        deliver()
        steps(1_450f)
        seconds(10)
        assertEquals(130L, WalkSessionService.state.value.elapsedSec)
        // 200 is 150 walked before the pause (1,000 to 1,150) plus 50 after resuming (1,400 to
        // 1,450); the 250 read while paused are left out.
        assertEquals(200, WalkSessionService.state.value.steps)

        rule.onNodeWithText("Finish").performClick()
        deliver()
        waitFor("Run complete")
        // The 200 rewarded steps earned 0.20 here, and the wallet balance must match it once
        // written.
        rule.onNodeWithText("+0.20").assertExists()
        rule.onNodeWithText("200 of 200 steps rewarded").assertExists()
        eventually(rule::waitForIdle) { runBlocking { ServiceLocator.rewardRepository.balance.first() } > 0.19 }
        assertEquals(0.2, runBlocking { ServiceLocator.rewardRepository.balance.first() }, 1e-9)
        // The fixes cover about 200 m in a minute, around 12 km/h, so the stored top speed is
        // above 10.
        assertTrue(runBlocking { ServiceLocator.userPrefs.topSpeed.first() } > 10.0)
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Run complete").assertDoesNotExist()

        // Back through the activity's dispatcher, on the UI thread, returns from the run screen to
        // home, where Analytics then lists the run's +0.20.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Analytics").performClick()
        waitFor("+0.20")
    }

    @Test
    fun anImplausibleRunIsVoidedAndEarnsNothing() {
        startFromHome()
        steps(10f)
        seconds(20)
        // The run is voided while it is still going, before Finish, and the summary then pays
        // +0.00.
        steps(20_010f) // 20,000 steps in twenty seconds
        waitFor("Run voided")
        rule.onNodeWithText("Finish").performClick()
        deliver()
        waitFor("Run complete")
        rule.onNodeWithText("+0.00").assertExists()
        rule.onNodeWithText("This run does not look like it was on foot", substring = true).assertExists()
    }

    @Test
    fun goalChangesAndACourseIsLikedAndSelected() {
        waitFor("Start a run")
        rule.onNodeWithText("Start a run").performClick()
        waitFor("Goal 5.00 km")
        rule.onNodeWithText("Goal 5.00 km").performClick()
        // Two presses move the goal from 5.00 to 6.00 km, so each press adds 0.50 km.
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("OK").performClick()
        waitFor("Goal 6.00 km")

        rule.onNodeWithText("Pick a course to run").performClick()
        waitFor("Han River Sunset")
        // The like button's tag carries the course id, so the id is looked up in the database by
        // the course name.
        val id = runBlocking { ServiceLocator.database.courseDao().observeAll().first() }.first { it.name == "Seoul Forest Loop" }.id
        rule.onNodeWithTag("course-like-$id").performClick()
        waitFor("87")
        // The second Run this course button belongs to Seoul Forest Loop, as the stored selection
        // checked next confirms.
        rule.onAllNodes(hasText("Run this course"))[1].performClick()
        rule.onNodeWithText("Confirm").performClick()
        eventually(rule::waitForIdle) { runBlocking { ServiceLocator.userPrefs.selectedCourse.first() } == id }
        waitFor("Selected")
        Espresso.pressBack()
        waitFor("Goal 6.00 km")
        // Back on the pre-run screen, the chosen course replaces the pick prompt and the 6.00 km
        // goal is kept.
        rule.onNodeWithText("Seoul Forest Loop").assertExists()
        rule.onNodeWithText("Pick a course to run").assertDoesNotExist()
    }
}
