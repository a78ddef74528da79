package com.lorvevo.strideup.service

import com.lorvevo.strideup.domain.GeoPoint
import com.lorvevo.strideup.domain.RunIntegrity
import com.lorvevo.strideup.domain.RunVerdict

// Walking session state. The last* fields hold the result of the previous
// session.
data class WalkSessionState(
    val isActive: Boolean = false,
    val isPaused: Boolean = false,
    val steps: Int = 0,
    val elapsedSec: Long = 0,
    val startedAt: Long = 0L,
    val partySize: Int = 1,
    val lastRewardPoints: Double? = null,
    val lastRewardedSteps: Int = 0,
    val lastSessionSteps: Int = 0,
    val lastPartySize: Int = 1,
    // Stopwatch laps of the current session.
    val laps: List<RunLap> = emptyList(),
    // GPS track of the current session.
    val track: List<GeoPoint> = emptyList(),
    val gpsFix: Boolean = false,             // GPS fix available
    val gpsKm: Double = 0.0,                 // distance from GPS
    val topSpeedKmh: Double = 0.0,           // peak speed this run
    // Run-integrity tally.
    val validSegments: Int = 0,
    val flaggedSegments: Int = 0,
    val lastVerdict: RunVerdict = RunVerdict.CLEAN,  // verdict of the last run
    val lastTopSpeedKmh: Double = 0.0,       // peak speed of the last run
    val lastGpsKm: Double = 0.0,             // GPS distance of the last run
) {
    // The live verdict, recomputed from the tally.
    val liveVerdict: RunVerdict
        get() = RunIntegrity.verdict(validSegments, flaggedSegments, steps, elapsedSec)
}
