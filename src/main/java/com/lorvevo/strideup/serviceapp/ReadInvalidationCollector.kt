/*
 * Re-marks the visible crew as read when an invalidation for the signed-in user names the same
 * crew as the held proof but carries a different proof, clearing the held proof first.
 */
package com.lorvevo.strideup.serviceapp

import kotlinx.coroutines.flow.FlowCollector

internal class ReadInvalidationCollector(
    private val model: ServiceViewModel,
) : FlowCollector<ReadInvalidation> {
    override suspend fun emit(invalidation: ReadInvalidation) {
        val proof = model.visibleReadProof
        if (model.account.value?.userId == invalidation.ownerId && proof != null && proof.crewId == invalidation.proof.crewId && proof != invalidation.proof) {
            model.visibleReadProof = null
            model.markVisibleRead(proof.crewId, proof)
        }
    }
}
