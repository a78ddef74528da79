package com.lorvevo.strideup.serviceapp

import android.content.Context
import java.util.concurrent.CancellationException

suspend fun openActivityResources(
    context: Context,
    stage: (StartupStage) -> Unit,
    openStore: () -> ActivityStore = { ActivityStore.open(context) },
): ActivityResources {
    stage(StartupStage.RECORDS)
    val opened = openStore()
    try {
        // Opening the database here makes open failures happen inside this try.
        opened.openHelper.writableDatabase
        stage(StartupStage.SESSION)
        val vault = SessionVault(context)
        val api = ServiceApi(vault)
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
                    // Cancellation is rethrown so the broad catch below cannot swallow it.
                    throw error
                } catch (ignored: Exception) {
                    // Startup goes on even if the pending deletion cannot be resumed now.
                }
            }
        }
        stage(StartupStage.RECOVERY)
        // Records whose owner is blocked by the deletion are not requeued for sync.
        opened.dao().interrupted()
            .filterNot { deletion.blocks(it.ownerId) }
            .forEach {
                opened.dao().save(
                    it.copy(
                        status = "interrupted",
                        syncState = "pending",
                    )
                )
            }
        return ActivityResources(opened, vault, api, deletion)
    } catch (error: Throwable) {
        // Any failure, cancellation included, closes the store before rethrowing, so a caller
        // never holds an open store without resources.
        opened.close()
        throw error
    }
}
