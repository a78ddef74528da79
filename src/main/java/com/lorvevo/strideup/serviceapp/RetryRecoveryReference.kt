/*
 * Wraps the GpsRecordingService companion's retryRecovery as a no-argument function value.
 */
package com.lorvevo.strideup.serviceapp

internal class RetryRecoveryReference(
    private val receiver: GpsRecordingService.Companion,
) : Function0<Unit> {
    override fun invoke() {
        receiver.retryRecovery()
    }
}
