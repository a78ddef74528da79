/*
 * Outcome of a claim: either not yet finished, or a success that carries the amount.
 */
package com.lorvevo.strideup.ui.screens.events

sealed interface ClaimResult {
	data object NotFinished : ClaimResult
	data class Success(public val amount: Double) : ClaimResult
}
