/*
 * Runs one push-registration pass as a WorkManager job, calling CrewPush.sync() under a 45-second
 * timeout once both services are initialized. A retry request, a timeout or a failure leads to a
 * retry only while runAttemptCount is under 4; after that the job reports success.
 */
package com.lorvevo.strideup.serviceapp

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class PushRegistrationWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        ActivityServices.init(applicationContext)
        CrewPush.init(applicationContext)
        return try {
            // sync() reports whether the registration should be retried
            val retry = withTimeout(45_000) { CrewPush.sync() }
            if (retry && runAttemptCount < 4) Result.retry() else Result.success()
        } catch (_: TimeoutCancellationException) {
            // This branch comes before the CancellationException branch because a timeout is a
            // subclass of it.
            if (runAttemptCount < 4) Result.retry() else Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (runAttemptCount < 4) Result.retry() else Result.success()
        }
    }
}
