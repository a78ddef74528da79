/*
 * Pins the pure rules of the domain package with plain JUnit and no Android runtime: the energy
 * cap per sneaker level, the party bonus, session rewards, run integrity verdicts and both
 * leaderboards. The expected numbers are the contract, so a change to a constant or to seeded
 * rival data in these objects shows up here as a failed equality.
 */
package com.lorvevo.strideup.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainRulesTest {
    @Test
    fun energyCapGrowsWithLevelAndNeverFallsBelowLevelOne() {
        // The cap is 5 at level 1 and 9 at level 5; levels below 1 and above MAX_SNEAKER_LEVEL are
        // clamped into range.
        assertEquals(5.0, RewardEconomy.maxEnergy(1), 0.0)
        assertEquals(9.0, RewardEconomy.maxEnergy(5), 0.0)
        assertEquals(RewardEconomy.maxEnergy(1), RewardEconomy.maxEnergy(0), 0.0)
        assertEquals(RewardEconomy.maxEnergy(RewardEconomy.MAX_SNEAKER_LEVEL), RewardEconomy.maxEnergy(99), 0.0)
    }

    @Test
    fun partyBonusIsFivePercentPerExtraRunnerUpToTwenty() {
        // The bonus is 5% per runner beyond the first: 3 runners give 2 × 5 = 10, and 12 runners
        // would give 55 but are capped at 20.
        assertEquals(0, RewardEconomy.partyBonusPercent(1))
        assertEquals(10, RewardEconomy.partyBonusPercent(3))
        assertEquals(20, RewardEconomy.partyBonusPercent(12))
    }

    @Test
    fun rewardIsLimitedByEnergyAndShapedByPartyBoostAndVerdict() {
        // 5 energy covers 5,000 of the 8,000 steps. This works out to one point and one energy per
        // 1,000 steps, so the result is 5.0 points and 5.0 energy used.
        val solo = RewardEconomy.sessionReward(steps = 8_000, energy = 5.0)
        assertEquals(5_000, solo.rewardedSteps)
        assertEquals(5.0, solo.points, 1e-9)
        assertEquals(5.0, solo.energyUsed, 1e-9)
        // The base is 5.0 points. A party of 3 adds 10% (5.5), the xp boost gives 7.5, FLAGGED
        // halves it to 2.5, VOID pays nothing, and zero energy rewards no steps.
        assertEquals(5.5, RewardEconomy.sessionReward(5_000, 9.0, partySize = 3).points, 1e-9)
        assertEquals(7.5, RewardEconomy.sessionReward(5_000, 9.0, xpBoosted = true).points, 1e-9)
        assertEquals(2.5, RewardEconomy.sessionReward(5_000, 9.0, verdict = RunVerdict.FLAGGED).points, 1e-9)
        assertEquals(0.0, RewardEconomy.sessionReward(5_000, 9.0, verdict = RunVerdict.VOID).points, 0.0)
        assertEquals(0, RewardEconomy.sessionReward(5_000, 0.0).rewardedSteps)
    }

    @Test
    fun integrityVerdicts() {
        // The last two arguments are steps and seconds: 3,000 steps in 1,800 s passes, while
        // 20,000 in 600 s is void.
        assertEquals(RunVerdict.CLEAN, RunIntegrity.verdict(10, 0, 3_000, 1_800))
        assertEquals(RunVerdict.FLAGGED, RunIntegrity.verdict(10, 2, 3_000, 1_800))
        assertEquals(RunVerdict.VOID, RunIntegrity.verdict(2, 10, 3_000, 1_800))
        // 20,000 steps in ten minutes is no one's cadence.
        assertEquals(RunVerdict.VOID, RunIntegrity.verdict(10, 0, 20_000, 600))
        // The first steps of a run are measured over the minimum window, not as a sprint.
        assertEquals(RunVerdict.CLEAN, RunIntegrity.verdict(0, 0, 8, 1))
        assertTrue(RunIntegrity.segmentFlagged(40.0))
    }

    @Test
    fun leaderboardAlwaysHoldsMeWithUniqueNamesBestFirst() {
        // Ranked by top speed, the board must hold exactly one row for me. Names must be unique,
        // ranks must run 1..n without gaps, and rows must be sorted by speed from highest down.
        val board = Leaderboard.build(RankBoard.TOP_SPEED, "Mina", topSpeedKmh = 16.0, totalActiveSec = 0, balance = 0.0)
        assertEquals(1, board.count { it.isMe() })
        assertEquals(board.size, board.map { it.name }.toSet().size)
        assertEquals((1..board.size).toList(), board.map { it.rank })
        assertEquals(board.sortedByDescending { it.topSpeedKmh }, board)
        // An extreme balance puts me first on the SUP board, and zero active time puts me last on
        // the time board.
        val rich = Leaderboard.build(RankBoard.TOTAL_SUP, "You", 0.0, 0, balance = 1_000_000.0)
        assertTrue(rich.first().isMe())
        val idle = Leaderboard.build(RankBoard.LONGEST_TIME, "You", 0.0, 0, 0.0)
        assertTrue(idle.last().isMe())
    }

    @Test
    fun factionRankingAddsMyKilometresAndMarksMyFaction() {
        // My 1,000 km are added to WIND's seeded total, giving 2,371.5 km and a share of 1,000 /
        // 2,371.5 ≈ 0.4217, with WIND ranked first of four.
        val rows = FactionLeaderboard.build(mapOf(Faction.WIND to 1_000.0), Faction.WIND)
        assertEquals(Faction.WIND, rows.first().faction)
        assertEquals(2_371.5, rows.first().km, 1e-9)
        assertEquals(1_000.0 / 2_371.5, rows.first().myShare.toDouble(), 1e-6)
        assertEquals(listOf(true, false, false, false), rows.map { it.isMine() })
        assertEquals(listOf(1, 2, 3, 4), rows.map { it.rank })
        // With no kilometres and no faction, every share is expected to be zero.
        assertEquals(0f, FactionLeaderboard.build(emptyMap(), null).sumOf { it.myShare.toDouble() }.toFloat())
    }
}
