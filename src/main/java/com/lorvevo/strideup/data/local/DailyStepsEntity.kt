package com.lorvevo.strideup.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Daily step total and goal, keyed by epoch day. */
@Entity(tableName = "daily_steps")
data class DailyStepsEntity(
    @PrimaryKey val epochDay: Long,
    val steps: Int,
    val goal: Int,
    val updatedAt: Long,
)
