package com.lorvevo.strideup.serviceapp

data class TrackMeasurement(
    val meters: Double = 0.0,
    val limited: Boolean = false,
    val previous: TrackPoint? = null
) {
    fun add(point: TrackPoint): TrackMeasurement {
        if (!point.lat.isFinite() || !point.lng.isFinite() || !point.accuracy.isFinite() ||
            point.lat !in -90.0..90.0 || point.lng !in -180.0..180.0 || point.accuracy < 0
        ) {
            return this
        }
        // A poor fix marks the run limited and drops the anchor, so the next good fix starts fresh
        // and no distance spans the gap.
        if (point.accuracy > 50.0) return copy(limited = true, previous = null)
        val before = previous ?: return copy(previous = point)
        // Repeated or out-of-order timestamps are ignored, which also keeps seconds above zero
        // below.
        if (point.t <= before.t) return this
        if (point.segment != before.segment) return copy(previous = point)
        val seconds = (point.t - before.t) / 1000.0
        val distance = gpsDistance(before, point)
        // A gap over 30 s or a speed over 12 m/s adds nothing, but the point becomes the new
        // anchor.
        if (seconds > 30.0 || distance / seconds > 12.0) return copy(limited = true, previous = point)
        // Steps under 3 m count as jitter: the anchor keeps its place and takes the fix's time, so
        // slow steps add up once they reach 3 m.
        if (distance < 3.0) return copy(previous = before.copy(t = point.t))
        return copy(meters = meters + distance, previous = point)
    }
}
