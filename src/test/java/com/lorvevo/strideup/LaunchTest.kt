/*
 * Launches each of three activities through the MAIN/LAUNCHER entry the manifest resolves for it,
 * waits for a known first text and saves a PNG of the root composable. The rules are ordered: app
 * state is reset first, then the service app is prepared, and last comes an empty compose rule
 * that attaches to whichever activity ActivityScenario starts. A screen that never shows its
 * expected text fails the test at the ten-second wait.
 */
package com.lorvevo.strideup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorvevo.strideup.serviceapp.ServiceApp
import com.lorvevo.strideup.submission.SubmissionActivity
import com.lorvevo.strideup.ui.GameActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts each program the way the launcher does (its MAIN/LAUNCHER entry in the manifest) and saves a screenshot of
 * its first screen under target/screenshots. The README's start commands run these one at a time.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    // The service app's server stand-in and Keystore stand-in, as its start needs them.
    @get:Rule(order = 1)
    val service = ServiceApp()

    /**
     * An empty compose rule starts no activity of its own; it binds to the one launch() starts, so
     * it has to come after the rules that prepare the app.
     */
    @get:Rule(order = 2)
    val compose = createEmptyComposeRule()

    private fun launch(activity: Class<out Activity>, screenshot: String, firstText: String) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single fails the test when the activity has no launcher entry or has more than one, so a
        // missing MAIN/LAUNCHER filter is caught here and not hidden by a direct class intent.
        val entry = context.packageManager.queryIntentActivities(launcher, 0)
            .single { it.activityInfo.name == activity.name }.activityInfo
        // Starting the resolved component with the launcher intent repeats what the home screen
        // sends, and use closes the scenario once the file is written.
        ActivityScenario.launch<Activity>(launcher.setClassName(entry.packageName, entry.name)).use {
            // Capturing only after the first text is in the semantics tree keeps the screenshot
            // from showing a frame before the screen has composed.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(firstText)).fetchSemanticsNodes().isNotEmpty() }
            val image = compose.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
            // The relative path resolves against the test run's working directory, and mkdirs
            // creates target/screenshots on the first run.
            val file = File("target/screenshots/$screenshot.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }

    @Test
    fun crewDemo() = launch(SubmissionActivity::class.java, "crew-demo", "30분 달릴 준비가 되었어요?")

    @Test
    fun game() = launch(GameActivity::class.java, "game", "Start a run")

    @Test
    fun serviceApp() = launch(MainActivity::class.java, "service-app", "오늘도 한 걸음 더")
}
