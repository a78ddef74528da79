/*
 * Room row for a cached crew message, keyed by owner, crew and message id, so one id can recur
 * across crews or owners; deleted is stored as a column on the row.
 */
package com.lorvevo.strideup.serviceapp

import androidx.room.Entity

@Entity(tableName = "crew_messages", primaryKeys = ["ownerId", "crewId", "id"])
data class CachedMessage(
    val ownerId: String,
    val crewId: String,
    val id: Long,
    val clientId: String,
    val senderId: String,
    val senderName: String,
    val body: String,
    val createdAt: Long,
    val deleted: Boolean,
)
