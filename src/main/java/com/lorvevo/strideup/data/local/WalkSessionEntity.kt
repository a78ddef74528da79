package com.lorvevo.strideup.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A finished walking session. */
@Entity(tableName = "walk_sessions")
data class WalkSessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startedAt: Long,
    val durationSec: Long,
    val steps: Int,
    val distanceKm: Double,
    val pointsEarned: Double,
    val partySize: Int,
    val verdict: String,
    val topSpeedKmh: Double,
)
