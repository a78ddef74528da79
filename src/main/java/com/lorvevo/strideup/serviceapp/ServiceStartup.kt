/*
 * Runs one-shot loading of app resources and exposes its progress. start launches load in the
 * scope and tracks the stage load reports, so a failure records where loading stopped. On success
 * it publishes the result, moves to Ready and completes ready. openActivityResources is the
 * loader: it opens the store, builds the session and API, resumes a confirmed pending deletion and
 * marks interrupted runs for sync. It closes the store if any step throws.
 */
package com.lorvevo.strideup.serviceapp

import android.content.Context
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
        // Runs only from Idle, or from Failed when retry is true, so repeated calls never launch a
        // parallel load.
        if (mutable.value != StartupState.Idle && (!retry || mutable.value !is StartupState.Failed)) return
        mutable.value = StartupState.Opening(StartupStage.RECORDS)
        scope.launch {
            // Kept outside the try so both catch blocks know the last stage reached.
            var stage = StartupStage.RECORDS
            try {
                val loaded = load { stage = it; mutable.value = StartupState.Opening(it) }
                publish(loaded)
                mutable.value = StartupState.Ready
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
     * Suspends until an attempt ends and returns true only for Ready.
     */
    suspend fun awaitAttempt() = state.first { it is StartupState.Failed || it == StartupState.Ready } == StartupState.Ready
}
suspend fun openActivityResources(
    context: Context,
    stage: (StartupStage) -> Unit,
    openStore: () -> ActivityStore = { ActivityStore.open(context) },
): ActivityResources {
    stage(StartupStage.RECORDS)
    val opened = openStore()
    try {
        // Reading writableDatabase forces the database open here, so a failure is reported under
        // the RECORDS stage.
        opened.openHelper.writableDatabase
        stage(StartupStage.SESSION)
        val vault = SessionVault(context)
        val api = ServiceApi(vault, ServiceSettings.of(context).getString("base_url", "").orEmpty())
        stage(StartupStage.DELETION)
        val deletion = AccountDeletionCoordinator(
            journal = EncryptedDeletionJournal(context),
            dao = opened.dao(),
            vault = vault,
            api = api,
        ).also { coordinator ->
            coordinator.initialize()
            if (coordinator.pending.value?.confirmed == true) {
                try {
                    coordinator.resume()
                } catch (error: CancellationException) {
                    throw error
                } catch (ignored: Exception) {
                    // Startup goes on even if the pending deletion cannot be resumed now.
                }
            }
        }
        stage(StartupStage.RECOVERY)
        // Runs whose owner is blocked by deletion are left untouched; all others are saved as
        // interrupted and pending sync.
        opened.dao().interrupted()
            .filterNot { deletion.blocks(it.ownerId) }
            .forEach {
                opened.dao().save(
                    it.copy(
                        status = "interrupted",
                        syncStatus = "pending",
                    )
                )
            }
        return ActivityResources(opened, vault, api, deletion)
    } catch (error: Throwable) {
        opened.close()
        throw error
    }
}
