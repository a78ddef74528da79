/*
 * Recovers one target only after a stopped service's job has ended. begin stores the target and
 * the job, then launches an attempt. Each attempt reports RECOVERING, then IDLE on success, or
 * FAILED on an error or cancellation. retry relaunches only from FAILED, and the changed callback
 * sees every transition.
 */
package com.lorvevo.strideup.serviceapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RunRecoveryGate<T : Any>(private val scope: CoroutineScope, private val recover: suspend (T) -> Unit, private val changed: (RunRecoveryState) -> Unit) {
    var state = RunRecoveryState.IDLE
        private set
    private var pending: Pair<T, Job>? = null
    val blocksStart get() = state != RunRecoveryState.IDLE
    /**
     * Refused while a recovery is in progress or has failed, or once the scope is no longer
     * active.
     */
    fun begin(target: T, stoppedService: Job): Boolean { if (blocksStart || !scope.isActive) return false; pending = target to stoppedService; attempt(); return true }
    fun retry() { if (state == RunRecoveryState.FAILED && scope.isActive) attempt() }

    private fun transition(value: RunRecoveryState) {
        state = value
        changed(value)
    }

    private fun attempt() {
        val (target, previous) = checkNotNull(pending)
        transition(RunRecoveryState.RECOVERING)
        scope.launch {
            try {
                // Recovery only runs once the stopped service has fully finished.
                previous.join()
                ensureActive()
                recover(target)
                ensureActive()
                // Cleared only after success, so a failed target stays stored for retry.
                pending = null
                transition(RunRecoveryState.IDLE)
            } catch (cancelled: CancellationException) {
                // Cancellation still reports FAILED before rethrowing, so observers are not left
                // at RECOVERING.
                transition(RunRecoveryState.FAILED)
                throw cancelled
            } catch (e: Exception) {
                transition(RunRecoveryState.FAILED)
            }
        }
    }
}
