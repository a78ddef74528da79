/*
 * Room row for a crew cached per owner; the (ownerId, id) key lets each owner hold its own copy of
 * the same crew.
 */
package com.lorvevo.strideup.serviceapp

import androidx.room.Entity

@Entity(tableName = "crews", primaryKeys = ["ownerId", "id"])
data class CachedCrew(
    val ownerId: String,
    val id: String,
    val name: String,
    val description: String,
    val role: String,
)
