/*
 * Holds a party member's ids, name, level, ready state and distance.
 */
package com.lorvevo.strideup.data.repo

data class PartyMember(
    val id: String,
    val name: String,
    val uid: String,
    val level: Int,
    val ready: Boolean,
    val isMe: Boolean,
    val distanceM: Int,
)
