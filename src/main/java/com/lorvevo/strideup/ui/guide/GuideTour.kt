package com.lorvevo.strideup.ui.guide

import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import com.lorvevo.strideup.R

/** The first-launch tour: twelve steps across the tabs, each spotlighting a target ([Modifier.guideTarget]). */
object GuideTour {
    data class Step(val key: String, val tabRoute: String, @StringRes val titleRes: Int, @StringRes val bodyRes: Int)

    val steps = listOf(
        Step("home_steps", "home", R.string.tour1_title, R.string.tour1_body),
        Step("home_energy", "home", R.string.tour2_title, R.string.tour2_body),
        Step("home_run", "home", R.string.tour3_title, R.string.tour3_body),
        Step("items_mint", "items", R.string.tour4_title, R.string.tour4_body),
        Step("items_collection", "items", R.string.tour5_title, R.string.tour5_body),
        Step("community_board", "community", R.string.tour6_title, R.string.tour6_body),
        Step("community_crews", "community", R.string.tour7_title, R.string.tour7_body),
        Step("events_featured", "events", R.string.tour8_title, R.string.tour8_body),
        Step("events_missions", "events", R.string.tour9_title, R.string.tour9_body),
        Step("profile_overview", "profile", R.string.tour10_title, R.string.tour10_body),
        Step("profile_settings", "profile", R.string.tour11_title, R.string.tour11_body),
        Step("home_start", "home", R.string.tour12_title, R.string.tour12_body),
    )

    /** Where each target was last laid out, in root coordinates. */
    val bounds: MutableMap<String, Rect> = mutableStateMapOf()

    /** -1 while the tour is not running. */
    var stepIndex by mutableIntStateOf(-1)
        private set

    val current: Step? get() = steps.getOrNull(stepIndex)

    fun start() {
        stepIndex = 0
    }

    fun stop() {
        stepIndex = -1
    }

    /** Moves to the next step; after the last one the tour stops and this returns false. */
    fun advance(): Boolean {
        if (stepIndex < 0) return false
        if (stepIndex >= steps.lastIndex) {
            stop()
            return false
        }
        stepIndex++
        return true
    }
}
