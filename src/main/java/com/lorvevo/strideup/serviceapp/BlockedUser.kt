/*
 * Immutable value holding one blocked user's id, handle and display name.
 */
package com.lorvevo.strideup.serviceapp

data class BlockedUser(
    val id: String,
    val handle: String,
    val displayName: String,
)
