package com.lorvevo.strideup.serviceapp

/**
 * Internal, so the crew action and member rows of this module stage one for the confirm dialog.
 */
internal data class CrewConfirmation(
    val crewId: String,
    val action: String,
    val userId: String?,
    val title: String,
    val explanation: String,
)
