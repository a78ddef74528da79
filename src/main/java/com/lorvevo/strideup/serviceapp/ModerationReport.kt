/*
 * Holds one moderation report: crew, message body, sender, deletion and resolution state.
 */
package com.lorvevo.strideup.serviceapp

data class ModerationReport(
    val id: String,
    val reason: String,
    val createdAt: Long,
    val crewName: String,
    val body: String,
    val senderName: String,
    val deleted: Boolean,
    val resolved: Boolean,
    val resolution: String
)
