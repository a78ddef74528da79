/*
 * Turns GPS fixes into meters and drawable route pieces; routeSegments splits fixes into runs of
 * plausible movement, which displayRouteSegments then filters.
 */
package com.lorvevo.strideup.serviceapp

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// Haversine distance in meters.
fun gpsDistance(a: TrackPoint, b: TrackPoint): Double {
    val radius = 6_371_000.0
    val lat = (b.lat - a.lat) * (PI / 180)
    val lng = (b.lng - a.lng) * (PI / 180)
    val h = sin(lat / 2).pow(2) + cos(a.lat * (PI / 180)) * cos(b.lat * (PI / 180)) * sin(lng / 2).pow(2)
    // Clamping h to 0..1 keeps rounding from making asin return NaN.
    return radius * 2 * asin(sqrt(h.coerceIn(0.0, 1.0)))
}

fun routeSegments(points: List<TrackPoint>): List<List<TrackPoint>> {
    val result = mutableListOf<MutableList<TrackPoint>>()
    points.fold<TrackPoint, TrackPoint?>(null) { previous, point ->
        // An unusable fix breaks the route, so the next valid point starts a new segment.
        if (!point.lat.isFinite() || !point.lng.isFinite() || !point.accuracy.isFinite() ||
            point.lat !in -90.0..90.0 || point.lng !in -180.0..180.0 || point.accuracy !in 0.0..50.0
        ) return@fold null
        // Fixes not later than the anchor are skipped, and the anchor stays.
        if (previous != null && point.t <= previous.t) return@fold previous
        val seconds = previous?.let { (point.t - it.t) / 1000.0 } ?: 0.0
        // Breaks on a segment change, a gap over 30 s or speed over 12 m/s; 120 m in 8 s is 15
        // m/s, so it breaks.
        val continuous = previous != null && previous.segment == point.segment &&
            seconds <= 30.0 && gpsDistance(previous, point) / seconds <= 12.0
        // A fix with no anchor always starts a new list, so result.last() exists whenever
        // continuous is true.
        if (continuous) result.last().add(point) else result.add(mutableListOf(point))
        point
    }
    return result
}

fun displayRouteSegments(points: List<TrackPoint>): List<List<TrackPoint>> {
    val segments = routeSegments(points)
    // Drops segments with no step of 3 m or more; if none remain, the last fix is shown alone, and
    // with no valid fix the result is empty.
    return segments.filter { it.zipWithNext().any { (a, b) -> gpsDistance(a, b) >= 3.0 } }
        .ifEmpty { segments.lastOrNull()?.takeLast(1)?.let { listOf(it) } ?: emptyList() }
}
