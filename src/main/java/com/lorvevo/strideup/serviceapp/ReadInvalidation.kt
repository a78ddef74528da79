/*
 * Pairs an owner id with a ReadProof; toString prints both.
 */
package com.lorvevo.strideup.serviceapp

data class ReadInvalidation(
    val ownerId: String,
    val proof: ReadProof,
) {
    override fun toString(): String = "ReadInvalidation(ownerId=$ownerId, proof=$proof)"
}
