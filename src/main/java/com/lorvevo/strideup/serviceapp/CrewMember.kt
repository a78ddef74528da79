/*
 * Holds a crew member's id, handle, display name and role.
 */
package com.lorvevo.strideup.serviceapp

data class CrewMember(
    val id: String,
    val handle: String,
    val displayName: String,
    val role: String,
)
