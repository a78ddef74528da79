/*
 * One GPS fix; t is in milliseconds, and different segment values never join.
 */
package com.lorvevo.strideup.serviceapp

data class TrackPoint(
    val lat: Double,
    val lng: Double,
    val t: Long,
    val accuracy: Double,
    val segment: Int = 0
)
