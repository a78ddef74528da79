/*
 * Uploads a signed-in user's pending local changes to the server as a WorkManager background job.
 * doWork waits for startup and finishes any pending deletion. It then reconciles read positions,
 * uploads pending runs and sends pending messages, in that order. Before each item it checks that
 * the captured session is still active and not blocked by a deletion, and otherwise stops with
 * success. Errors other than rejections set a flag that makes the job retry.
 */
package com.lorvevo.strideup.serviceapp

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = syncMutex.withLock {
        // Startup failure retries while runAttemptCount is 0 to 3; once the count reaches 4, the
        // job fails.
        ActivityServices.init(applicationContext); val startup=ActivityServices.startup.awaitAttempt(); if(!startup) return if(runAttemptCount<4) Result.retry() else Result.failure()
        // Cancellation is rethrown so WorkManager can stop the job; any other exception counts as
        // a deletion that did not resume.
        if(ActivityServices.deletions.pending.value!=null){ val resumed=try{ActivityServices.deletions.resume()}catch(error:CancellationException){throw error}catch(error:Exception){false}; if(!resumed) return if(runAttemptCount<4) Result.retry() else Result.success() }
        val session=ActivityServices.vault.session.value ?: return Result.success()
        // Compares against the session captured at the start, so a session change mid-run ends
        // this job.
        fun isCurrent()=ActivityServices.vault.session.value==session && !ActivityServices.deletions.blocks(session.userId)
        if(!isCurrent()) return Result.success()
        val dao=ActivityServices.store.dao(); var transient=false
        try {
            // A failed reconcile only marks the run as transient; runs and messages are still
            // uploaded.
            synchronizeReadPositions(dao,session.userId,::isCurrent,{proof->ActivityServices.readInvalidations.emit(ReadInvalidation(session.userId,proof))}){ body -> ActivityServices.api.call("POST","/reads/reconcile",body,session) }
        } catch(error:Exception){ if(error is CancellationException) throw error; transient=true }
        // Items the server rejects are marked failed; any other error leaves them pending for a retry.
        for(run in dao.pendingRuns(session.userId)){
            if(!isCurrent()) return Result.success()
            try{ ActivityServices.api.call("PUT","/runs/${run.id}",run.upload(),session); dao.runSync(run.id,session.userId,"synced") }
            catch(error:Exception){ if(error is CancellationException) throw error; if(error is ServiceFailure && error.status in listOf(400,404,409,413)) dao.runSync(run.id,session.userId,"failed",error.message) else transient=true }
        }
        for(message in dao.pendingMessages(session.userId)){
            if(!isCurrent()) return Result.success()
            try{ ActivityServices.api.call("POST","/crews/${message.crewId}/messages",JSONObject().put("clientId",message.clientId).put("body",message.body),session); dao.sent(message.clientId,session.userId) }
            catch(error:Exception){ if(error is CancellationException) throw error; if(error is ServiceFailure && error.status in listOf(400,403,404,409,413)) dao.messageState(message.clientId,session.userId,"failed",error.message) else transient=true }
        }
        // A transient error in any phase makes the whole job retry; rejected items are already
        // marked failed and are not picked up again.
        if(transient) Result.retry() else Result.success()
    }
    /**
     * Held in the companion, so every worker instance in the process shares it and syncs never
     * overlap.
     */
    companion object{ private val syncMutex=Mutex() }
}
