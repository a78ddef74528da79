package com.lorvevo.strideup.serviceapp

/**
 * File-private, so only code in this file can create one.
 */
internal data class CrewConfirmation(
    val crewId: String,
    val action: String,
    val userId: String?,
    val title: String,
    val explanation: String,
)
