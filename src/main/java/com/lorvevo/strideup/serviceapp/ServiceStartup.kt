package com.lorvevo.strideup.serviceapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ServiceStartup<T>(
    private val scope: CoroutineScope,
    private val load: suspend ((StartupStage) -> Unit) -> T,
    private val publish: (T) -> Unit,
) {
    private val mutable = MutableStateFlow<StartupState>(StartupState.Idle)
    val state: StateFlow<StartupState> = mutable.asStateFlow()
    val ready = CompletableDeferred<Unit>()

    @Synchronized
    fun start(retry: Boolean = false) {
        // Starts only from Idle, or from Failed when retry is true; @Synchronized keeps two
        // callers from both launching.
        if (mutable.value != StartupState.Idle && (!retry || mutable.value !is StartupState.Failed)) return
        mutable.value = StartupState.Opening(StartupStage.RECORDS)
        scope.launch {
            // Holds the last reported stage so that a failure records where loading stopped.
            var stage = StartupStage.RECORDS
            try {
                val loaded = load { stage = it; mutable.value = StartupState.Opening(it) }
                publish(loaded)
                mutable.value = StartupState.Ready
                // Completes only on the first success and is never completed exceptionally, so
                // waiters stay suspended through failures.
                ready.complete(Unit)
            } catch (cancelled: CancellationException) {
                mutable.value = StartupState.Failed(stage)
                throw cancelled
            } catch (e: Exception) {
                mutable.value = StartupState.Failed(stage)
            }
        }
    }

    /**
     * Returns at once if an attempt has already ended; true only for Ready.
     */
    suspend fun awaitAttempt() = state.first { it is StartupState.Failed || it == StartupState.Ready } == StartupState.Ready
}
