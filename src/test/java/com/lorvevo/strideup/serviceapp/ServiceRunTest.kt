/*
 * Records runs through the real MainActivity UI. Permissions, a step-counter sensor and an enabled
 * GPS provider are set up in Robolectric's shadows before the activity starts. Taps queue start
 * intents, and deliver() passes them to a single GpsRecordingService controller. Fixes and step
 * events are injected by hand and the main looper is advanced to stand for elapsed time. Results
 * are checked in GpsRecordingService.state, in the local run store and on the server; one test
 * measures a track with TrackMeasurement alone.
 */
package com.lorvevo.strideup.serviceapp

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.lorvevo.strideup.FreshApp
import com.lorvevo.strideup.MainActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Runs recorded from the home page, with fixes and steps fed through Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class ServiceRunTest {
    /**
     * The sensor is created per test instance and registered by the service rule's setup, so
     * steps() sends its events to the same sensor.
     */
    private val stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)

    @get:Rule(order = 0)
    val fresh = FreshApp()

    /**
     * This setup runs before the compose rule launches MainActivity, so the permissions and the
     * sensor exist at the first start.
     */
    @get:Rule(order = 1)
    val service = ServiceApp { app ->
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(stepSensor)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A single controller per test, so every later intent reaches the same service instance and
     * its state carries through start, pause, resume and stop.
     */
    private var recorder: ServiceController<GpsRecordingService>? = null

    /** Hands the intents the page sent to the service, as the system would. */
    private fun deliver() {
        while (true) {
            // Every start intent the app has queued is taken in turn, and null ends the loop.
            val intent = shadowOf(service.app).nextStartedService ?: break
            val controller = recorder ?: Robolectric.buildService(GpsRecordingService::class.java, intent).create().also { recorder = it }
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    private fun tap(text: String) {
        // Waits for an enabled node with the text before clicking, then delivers any service start
        // the tap queued.
        service.settle { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(text) and isEnabled()).performClick()
        deliver()
    }

    private fun fix(lat: Double, atSecond: Long) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // Fix time runs 1,000,000 ms plus one second per step, at 5 m accuracy.
            latitude = lat; longitude = 127.0; time = 1_000_000 + atSecond * 1000; accuracy = 5f
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(service.app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    private fun steps(counter: Float) = shadowOf(service.app.getSystemService(SensorManager::class.java))
        .sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepSensor, floatArrayOf(counter)).build())

    private fun seconds(n: Long) {
        // Advances the main looper by n seconds, then lets Compose settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n))
        rule.waitForIdle()
    }

    private fun signIn(): AccountSession = with(service) {
        settle { rule.onAllNodes(hasText("오늘도 한 걸음 더")).fetchSemanticsNodes().isNotEmpty() }
        val vm = ViewModelProvider(rule.activity)[ServiceViewModel::class.java]
        vm.act { authenticate(uniqueHandle("runner"), "password1", "Runner", null) }
        // Taps the confirmation button on the screen that follows registration.
        tap("보관했어요")
        vm.account.value!!
    }

    @Test
    fun aRunIsRecordedPausedSavedUploadedAndListed(): Unit = with(service) {
        val me = signIn()
        tap("러닝 시작")
        settle { GpsRecordingService.state.value.run != null }
        // The counter starts at 500, so later readings count from this value.
        steps(500f)
        // A jog: a fix each second, 2.7 m apart, 27 m in all.
        for (second in 0L..10L) {
            // A step of 0.0000243° of latitude is about 2.7 m; 11 fixes leave 10 gaps, which makes
            // 27 m in 10 seconds.
            fix(37.5 + second * 0.0000243, second)
            if (second < 10) seconds(1)
        }
        // 620 - 500 = 120 steps while running.
        steps(620f)
        tap("일시정지")
        seconds(60) // paused: no time, no steps
        // The counter reaches 700 during the pause, and the expected total still stays at 120.
        steps(700f)
        tap("계속하기")
        seconds(5)
        tap("종료·저장")
        settle { GpsRecordingService.state.value.run == null && !GpsRecordingService.state.value.saving }
        // Finished and waiting for upload.
        val run = runBlocking { ActivityServices.store.dao().pendingRuns(me.userId) }.single()
        assertEquals("complete", run.status)
        // 10 s of fixes plus 5 s after resuming gives 15 s, within ±1 s.
        assertEquals(15_000.0, run.activeMillis.toDouble(), 1_000.0)
        assertEquals(120, run.steps)
        assertEquals(27.0, run.distanceMeters, 2.7)

        runSync()
        // call() fails the test if the run is missing, so reaching the next line shows the upload
        // arrived.
        call("GET", "/runs/${run.id}", session = me) // on the server now
        tap("기록")
        tap("경로 보기")
        rule.onNodeWithTag("route").assertExists()
    }

    @Test
    fun aWalksStepsUnderThreeMetresAddUp() {
        // A walk: a fix each second, 1.4 m apart, 42 m in all.
        val walk = (0L..30L).fold(TrackMeasurement()) { measured, second ->
            measured.add(TrackPoint(37.5 + second * 0.0000126, 127.0, 1_000_000 + second * 1000, 5.0))
        }
        assertEquals(42.0, walk.meters, 4.2)
    }

    @Test
    fun aRunTheSystemStoppedIsKeptAsInterrupted(): Unit = with(service) {
        // Nobody has signed in, so the run belongs to the guest owner.
        tap("러닝 시작")
        settle { GpsRecordingService.state.value.run != null }
        val id = GpsRecordingService.state.value.run!!.id
        // Destroying the service mid-run stands for the system stopping it. The run is expected to
        // be stored as interrupted once recovery ends, and the start button to return.
        recorder!!.destroy()
        settle { !GpsRecordingService.state.value.recovering && runBlocking { ActivityServices.store.dao().run(id) }?.status == "interrupted" }
        assertEquals("guest", runBlocking { ActivityServices.store.dao().run(id) }!!.ownerId)
        rule.onNodeWithText("러닝 시작").assertExists()
    }
}
