/*
 * Pairs a read proof with its status and an optional last read id.
 */
package com.lorvevo.strideup.serviceapp

data class ReadResolution(
    val proof: ReadProof,
    val status: ReadStatus,
    val lastReadId: Long?
)
