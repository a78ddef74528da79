package com.lorvevo.strideup.data.repo

/** A crew as the screens show it; [roster] lists the other members' names. */
data class Crew(
    val id: String,
    val name: String,
    val monogram: String,
    val tagline: String,
    val area: String,
    val memberCount: Int,
    val roster: List<String>,
    val joined: Boolean = false,
)

/** The events that pay a reward once, when finished. */
enum class Events(val id: String, val reward: Double) {
    NIGHT_QUEST("night_quest", 300.0),
    REFER("refer", 500.0),
    STEP_SURGE("step_surge", 250.0),
    NEON_HORIZON("neon_horizon", 1_000.0),
}

/** A crew party run: the lobby, its members, and the result once it is over. */
data class PartyState(
    val phase: PartyPhase = PartyPhase.IDLE,
    val crewName: String = "",
    val members: List<PartyMember> = emptyList(),
    val resultPoints: Double = 0.0,
    val resultSteps: Int = 0,
) {
    val partySize: Int get() = members.size
    val readyCount: Int get() = members.count { it.ready }
    val allReady: Boolean get() = members.isNotEmpty() && members.all { it.ready }
    val myReady: Boolean get() = members.any { it.isMe && it.ready }
}
