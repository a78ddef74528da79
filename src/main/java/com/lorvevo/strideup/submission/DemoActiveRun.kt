package com.lorvevo.strideup.submission

/**
 * A data class, so it compares by value. It starts at elapsed 0 and is not paused.
 */
data class DemoActiveRun(val id: String, val elapsed: Int = 0, val paused: Boolean = false) {
    /** The demo course is 30 ticks of one minute each. */
    val targetMinutes: Int get() = 30
}
