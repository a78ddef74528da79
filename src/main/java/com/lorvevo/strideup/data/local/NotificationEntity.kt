/*
 * Room row for one notification: a type string, generic argument fields, and separate read and
 * actioned flags.
 */
package com.lorvevo.strideup.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notifications")
data class NotificationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val type: String,
    val argText: String,
    val argAmount: Double,
    val argExtra: String,
    val read: Boolean,
    val actioned: Boolean,
)
