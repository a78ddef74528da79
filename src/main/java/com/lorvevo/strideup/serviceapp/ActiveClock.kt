/*
 * Counts running milliseconds from caller-supplied timestamps, leaving out paused spans.
 */
package com.lorvevo.strideup.serviceapp

class ActiveClock(private var accumulated: Long = 0L, private var runningSince: Long? = null) {
    fun resume(now: Long) { if (runningSince == null) runningSince = now }
    fun pause(now: Long) { accumulated = milliseconds(now); runningSince = null }
    /**
     * If now is earlier than the resume time, the running span counts as zero.
     */
    fun milliseconds(now: Long): Long = accumulated + (runningSince?.let { (now - it).coerceAtLeast(0) } ?: 0L)
}
