/*
 * Records a member's read position in a crew; proof() yields a ReadProof only when clientId is
 * set.
 */
package com.lorvevo.strideup.serviceapp

data class ReadPosition(
    val ownerId: String,
    val crewId: String,
    val messageId: Long,
    val syncedId: Long,
    val clientId: String? = null,
    val senderId: String? = null,
    val revision: String? = null
) { fun proof() = clientId?.let { ReadProof(crewId, messageId, it, senderId) } }
