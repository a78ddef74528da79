/*
 * Tracks finishing one run: begin marks saving, failed allows a retry, and saved closes it so
 * later begin calls return null.
 */
package com.lorvevo.strideup.serviceapp

class RunFinalization {
    var pending: TrackedRun? = null
        private set
    var saving = false
        private set
    private var completed = false

    val canContinue get() = pending == null && !completed

    fun begin(snapshot: () -> TrackedRun): TrackedRun? {
        if (saving || completed) return null
        // A retry after failed reuses the first snapshot instead of taking a new one.
        val run = pending ?: snapshot().copy(status = "complete").also { pending = it }
        saving = true
        return run
    }

    fun failed() {
        saving = false
    }

    fun saved() {
        check(saving)
        completed = true
        saving = false
        pending = null
    }
}
