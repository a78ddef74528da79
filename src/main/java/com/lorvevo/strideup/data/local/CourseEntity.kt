package com.lorvevo.strideup.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A running course. */
@Entity(tableName = "courses")
data class CourseEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val area: String,
    val distanceKm: Double,
    val elevationM: Int,
    val track: String,
    val author: String,
    val mine: Boolean,
    val shared: Boolean,
    val likes: Int,
    val liked: Boolean,
    val runCount: Int,
    val createdAt: Long,
)
