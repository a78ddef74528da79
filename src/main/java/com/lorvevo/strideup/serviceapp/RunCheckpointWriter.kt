/*
 * Writes run snapshots in the background, one write at a time, keeping only the newest snapshot
 * that has not been written yet. checkpoint stores its snapshot in pending and starts a worker
 * coroutine in scope if none is active. The worker drains pending until it is empty. finish blocks
 * further checkpoints, drops any queued one, waits for the worker and then writes the final
 * snapshot. close cancels the worker and makes later or in-progress finish calls throw
 * CancellationException.
 */
package com.lorvevo.strideup.serviceapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RunCheckpointWriter<T>(
    private val scope: CoroutineScope,
    private val write: suspend (T) -> Unit,
    private val onCheckpointFailure: () -> Unit,
) {
    private var pending: T? = null
    private var worker: Job? = null
    private var completed = false
    private var closed = false
    private var finalizing = false
    private var savingFinal = false

    /**
     * At most 1, because each new checkpoint overwrites pending.
     */
    val queuedCheckpointCount: Int
        get() = if (pending == null) 0 else 1

    /**
     * If three checkpoints arrive during one slow write, only the third is written next.
     */
    fun checkpoint(snapshot: T & Any): Boolean {
        if (closed || finalizing || !scope.isActive) return false
        pending = snapshot
        // The running worker picks up the new value on its next loop.
        if (worker?.isActive == true) return true
        // Drains the latest pending snapshot; a failed write is reported and draining continues.
        worker = scope.launch {
            var retry = false
            while (true) {
                if (retry) {
                    onCheckpointFailure()
                    retry = false
                }
                while (true) {
                    val value = pending
                    if (value == null) return@launch
                    // Cleared before writing, so a snapshot that arrives during the write is
                    // written afterwards. A failed snapshot is not put back.
                    pending = null
                    try {
                        write(value)
                    } catch (error: CancellationException) {
                        // Rethrown so that cancellation from close ends the worker instead of
                        // counting as a failed write.
                        throw error
                    } catch (error: Exception) {
                        retry = true
                        break
                    }
                }
            }
        }
        return true
    }

    suspend fun finish(snapshot: T) {
        check(!savingFinal) { "A final write is already running" }
        check(!completed) { "Run final write already completed" }
        if (closed) throw CancellationException("Run writer closed")
        scope.coroutineContext.ensureActive()
        finalizing = true
        savingFinal = true
        // The final snapshot supersedes any queued checkpoint.
        pending = null
        try {
            // Waits for an in-flight write, so an older checkpoint cannot land after the final
            // one.
            worker?.join()
            currentCoroutineContext().ensureActive()
            scope.coroutineContext.ensureActive()
            if (closed) throw CancellationException("Run writer closed")
            write(snapshot)
            currentCoroutineContext().ensureActive()
            if (closed) throw CancellationException("Run writer closed")
            // Only set after a successful write. If write throws, savingFinal is reset and finish
            // can be called again, while finalizing keeps checkpoints rejected.
            completed = true
        } finally {
            savingFinal = false
        }
    }

    fun close() {
        closed = true
        pending = null
        worker?.cancel()
    }
}
