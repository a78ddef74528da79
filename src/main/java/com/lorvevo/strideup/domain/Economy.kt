package com.lorvevo.strideup.domain

/** What a finished session earns. */
data class SessionReward(val points: Double, val rewardedSteps: Int, val energyUsed: Double)

/**
 * The game's economy. Steps earn SUP while energy lasts: one energy covers [STEPS_PER_ENERGY] steps, and each
 * thousand rewarded steps earns [SUP_PER_1000_STEPS]. Walking in a party adds a bonus; the run's verdict can halve or
 * void the reward.
 */
object RewardEconomy {
    const val STEPS_PER_ENERGY = 1_000
    const val SUP_PER_1000_STEPS = 1.0
    const val MAX_SNEAKER_LEVEL = 10
    const val XP_BOOST_FACTOR = 1.5
    const val MINT_PRICE = 500.0
    const val BOOST_HOURS = 1L

    fun boostPrice(type: BoostType): Double = when (type) {
        BoostType.XP -> 150.0
        BoostType.ENERGY -> 100.0
        BoostType.SHIELD -> 120.0
    }

    /** Energy a day brings at this sneaker level: 5, plus 1 a level, never below the level-1 cap. */
    fun maxEnergy(level: Int): Double = 5.0 + (level.coerceIn(1, MAX_SNEAKER_LEVEL) - 1)

    /** 5 % for each runner beyond the first, up to 20 %. */
    fun partyBonusPercent(partySize: Int): Int = (partySize - 1).coerceIn(0, 4) * 5

    /** SUP to take a sneaker from [level] to the next one. */
    fun upgradeCost(level: Int): Double = 100.0 * level

    fun sessionReward(
        steps: Int,
        energy: Double,
        partySize: Int = 1,
        verdict: RunVerdict = RunVerdict.CLEAN,
        xpBoosted: Boolean = false,
    ): SessionReward {
        val rewardedSteps = minOf(steps.coerceAtLeast(0), (energy.coerceAtLeast(0.0) * STEPS_PER_ENERGY).toInt())
        val base = rewardedSteps / 1000.0 * SUP_PER_1000_STEPS
        val boosted = base * (1 + partyBonusPercent(partySize) / 100.0) * (if (xpBoosted) XP_BOOST_FACTOR else 1.0)
        val points = when (verdict) {
            RunVerdict.CLEAN -> boosted
            RunVerdict.FLAGGED -> boosted / 2
            RunVerdict.VOID -> 0.0
        }
        return SessionReward(points, rewardedSteps, rewardedSteps.toDouble() / STEPS_PER_ENERGY)
    }
}

/** How far a run can be trusted: flagged runs earn half, void runs nothing. */
enum class RunVerdict { CLEAN, FLAGGED, VOID }

object RunIntegrity {
    /** A GPS segment faster than this is not on foot. */
    const val MAX_FOOT_KMH = 25.0

    /** More steps a second than anyone keeps up. */
    const val MAX_STEPS_PER_SEC = 4.0

    /** The cadence is measured over at least this long, so the first steps of a run don't count as a sprint. */
    const val MIN_CADENCE_WINDOW_SEC = 10L

    fun segmentFlagged(kmh: Double): Boolean = kmh > MAX_FOOT_KMH

    /**
     * VOID when the cadence is impossible or most GPS segments were too fast to be on foot; FLAGGED when some were;
     * CLEAN otherwise.
     */
    fun verdict(validSegments: Int, flaggedSegments: Int, steps: Int, elapsedSec: Long): RunVerdict = when {
        steps / elapsedSec.coerceAtLeast(MIN_CADENCE_WINDOW_SEC).toDouble() > MAX_STEPS_PER_SEC -> RunVerdict.VOID
        flaggedSegments > validSegments -> RunVerdict.VOID
        flaggedSegments > 0 -> RunVerdict.FLAGGED
        else -> RunVerdict.CLEAN
    }
}

/** A point of a GPS track. */
data class GeoPoint(val lat: Double, val lon: Double, val timeMs: Long = 0L)

/** A running course with its track. */
data class RunCourse(
    val id: Long,
    val name: String,
    val area: String,
    val distanceKm: Double,
    val elevationM: Int,
    val track: List<GeoPoint>,
    val author: String,
    val mine: Boolean,
    val shared: Boolean,
    val likes: Int,
    val liked: Boolean,
    val runCount: Int,
)
