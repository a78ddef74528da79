package com.lorvevo.strideup.domain

enum class RankBoard { TOP_SPEED, LONGEST_TIME, TOTAL_SUP }

data class RankEntry(
    val rank: Int,
    val name: String,
    val monogram: String,
    val topSpeedKmh: Double,
    val activeSec: Long,
    val sup: Double,
    private val me: Boolean = false,
) {
    fun isMe(): Boolean = me

    fun value(board: RankBoard): Double = when (board) {
        RankBoard.TOP_SPEED -> topSpeedKmh
        RankBoard.LONGEST_TIME -> activeSec.toDouble()
        RankBoard.TOTAL_SUP -> sup
    }
}

/** The runners' boards: the user among the league's other runners, best first. */
object Leaderboard {
    /** The league's runners: name, top speed (km/h), active time (s), SUP. */
    private val league = listOf(
        RankEntry(0, "Mina", "M", 21.4, 152_000, 4_820.0),
        RankEntry(0, "Jae", "J", 19.8, 98_500, 3_910.0),
        RankEntry(0, "Sora", "S", 18.2, 121_300, 2_760.0),
        RankEntry(0, "Dawon", "D", 17.5, 64_200, 2_140.0),
        RankEntry(0, "Haneul", "H", 16.9, 87_600, 1_580.0),
        RankEntry(0, "Yuna", "Y", 15.6, 45_100, 1_120.0),
        RankEntry(0, "Minho", "M", 14.8, 39_800, 760.0),
        RankEntry(0, "Eunji", "E", 13.9, 28_400, 430.0),
        RankEntry(0, "Taeyang", "T", 12.7, 17_900, 210.0),
        RankEntry(0, "Bora", "B", 11.2, 9_600, 85.0),
    )

    /** Always holds [me]; a league runner of the same name is left out so that names stay unique. */
    fun build(board: RankBoard, me: String, topSpeedKmh: Double, totalActiveSec: Long, balance: Double): List<RankEntry> {
        val mine = RankEntry(0, me, me.take(1).uppercase(), topSpeedKmh, totalActiveSec, balance, me = true)
        return (league.filter { it.name != me } + mine)
            .sortedWith(compareByDescending<RankEntry> { it.value(board) }.thenBy { if (it.isMe()) 0 else 1 })
            .mapIndexed { index, entry -> entry.copy(rank = index + 1) }
    }
}

data class FactionRank(
    val rank: Int,
    val faction: Faction,
    val km: Double,
    val myKm: Double,
    val myShare: Float,
    private val mine: Boolean,
) {
    fun isMine(): Boolean = mine
}

/** The factions by distance: the league's kilometres plus the user's own ([factionKm]), most first. */
object FactionLeaderboard {
    private val leagueKm = mapOf(
        Faction.FIRE to 1_842.0,
        Faction.WATER to 1_655.5,
        Faction.LIGHTNING to 1_498.0,
        Faction.WIND to 1_371.5,
    )

    fun build(factionKm: Map<Faction, Double>, myFaction: Faction?): List<FactionRank> =
        Faction.entries
            .map { faction ->
                val myKm = factionKm[faction] ?: 0.0
                val km = leagueKm.getValue(faction) + myKm
                Triple(faction, km, myKm)
            }
            .sortedByDescending { it.second }
            .mapIndexed { index, (faction, km, myKm) ->
                FactionRank(index + 1, faction, km, myKm, (myKm / km).toFloat(), faction == myFaction)
            }
}
