package com.lorvevo.strideup.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A crew the user has joined. */
@Entity(tableName = "crew_membership")
data class CrewMembershipEntity(@PrimaryKey val crewId: String, val joinedAt: Long)
