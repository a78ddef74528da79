package com.lorvevo.strideup.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A crew; [roster] holds its members' names, comma-separated. */
@Entity(tableName = "crews_info")
data class CrewEntity(
    @PrimaryKey val id: String,
    val name: String,
    val monogram: String,
    val tagline: String,
    val area: String,
    val memberCount: Int,
    val roster: String,
    val createdAt: Long,
)
