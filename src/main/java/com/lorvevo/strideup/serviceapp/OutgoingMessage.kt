/*
 * A chat message queued for sending; status starts as pending with an empty error.
 */
package com.lorvevo.strideup.serviceapp

data class OutgoingMessage(
    val clientId: String,
    val ownerId: String,
    val crewId: String,
    val body: String,
    val createdAt: Long,
    val status: String = "pending",
    val error: String = ""
)
