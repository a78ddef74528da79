package com.lorvevo.strideup.serviceapp

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A recorded run as stored; the DAO reads and writes it as [TrackedRun]. */
@Entity(tableName = "runs")
data class ActivityEntity(
    @PrimaryKey val id: String,
    val ownerId: String,
    val startedAt: Long,
    val endedAt: Long,
    val activeMillis: Long,
    val steps: Int,
    val distanceMeters: Double,
    val trackJson: String,
    val status: String,
    val quality: String,
    val syncStatus: String,
    val syncError: String,
)

/** A chat message waiting to be sent; the DAO reads and writes it as [OutgoingMessage]. */
@Entity(tableName = "outbox", primaryKeys = ["ownerId", "clientId"])
data class OutboxEntity(
    val clientId: String,
    val ownerId: String,
    val crewId: String,
    val body: String,
    val createdAt: Long,
    val status: String,
    val error: String,
)

/** The read position of a crew's chat, as the migrations of [ActivityStore] make it; read as [ReadPosition]. */
@Entity(tableName = "read_positions", primaryKeys = ["ownerId", "crewId"])
data class MessageReadPosition(
    val ownerId: String,
    val crewId: String,
    val messageId: Long,
    val syncedId: Long,
    val clientId: String?,
    val senderId: String?,
    val revision: String?,
)
