/*
 * Immutable chat message linked to a crew through crewId, with mine and pending flags that default
 * to false.
 */
package com.lorvevo.strideup.submission

data class DemoMessage(
    val id: String,
    val crewId: String,
    val sender: String,
    val body: String,
    val mine: Boolean = false,
    val replyTo: String = "",
    val pending: Boolean = false
)
