/*
 * Lets a run start at most once. prepare checks allowed, runs write, then checks allowed again,
 * and calls abandon if permission was lost during the write.
 */
package com.lorvevo.strideup.serviceapp

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class RunStartGate {
    var busy = false
        private set
    private var started = false

    suspend fun prepare(allowed: () -> Boolean, write: suspend () -> Unit, abandon: suspend () -> Unit): RunStartResult {
        // Returns IGNORED while another prepare is in progress or after one has returned READY.
        if (busy || started) return RunStartResult.IGNORED
        busy = true
        try {
            if (!allowed()) return RunStartResult.REJECTED
            write()
            currentCoroutineContext().ensureActive()
            if (!allowed()) { abandon(); return RunStartResult.REJECTED }
            started = true
            return RunStartResult.READY
        } finally { busy = false }
    }
}
