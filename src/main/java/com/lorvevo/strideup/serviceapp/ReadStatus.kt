/*
 * Outcomes a read proof can resolve to, as held by ReadResolution.
 */
package com.lorvevo.strideup.serviceapp

enum class ReadStatus {
    CONFIRMED,
    STALE,
    NOT_MEMBER
}
