package com.lorvevo.strideup.serviceapp

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Process-wide service references. */
@SuppressLint("StaticFieldLeak")
object ActivityServices {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val readInvalidations = MutableSharedFlow<ReadInvalidation>(extraBufferCapacity = 64)

    /** Opens the resources once [context] is set by [init] and publishes them into this object. */
    val startup = ServiceStartup<ActivityResources>(
        scope,
        { onStage -> openActivityResources(context, onStage) },
        { resources ->
            store = resources.store
            vault = resources.vault
            api = resources.api
            deletions = resources.deletions
        }
    )
    val ready: CompletableDeferred<Unit> get() = startup.ready
    @Volatile var accountDeletionStarting: Boolean = false
    @Volatile var accountChangeStarting: Boolean = false

    /**
     * Reading these before startup publishes them throws UninitializedPropertyAccessException, so
     * await ready first.
     */
    lateinit var store: ActivityStore; private set
    lateinit var vault: SessionVault; private set
    lateinit var api: ServiceApi; private set
    lateinit var deletions: AccountDeletionCoordinator; private set

    private lateinit var context: Context

    @Synchronized
    fun init(context: Context) {
        // Only the first call counts, so startup and sync scheduling run once per process.
        if (::context.isInitialized) return
        // The application context is kept because this object outlives every activity.
        this.context = context.applicationContext
        startup.start()
        scope.launch {
            // Sync is queued only after the resources are published, because the worker depends on
            // them.
            ready.await()
            scheduleSync(this@ActivityServices.context)
        }
    }

    /** Starts resource initialization again in retry mode. */
    fun retryStartup() {
        startup.start(true)
    }

    fun scheduleSync(context: Context) {
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // APPEND_OR_REPLACE chains this after pending "stepup-sync" work, or starts a new chain if
        // that work failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "stepup-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, request
        )
    }

    /**
     * Queues a sync now. With a [deadline] (epoch ms) this waits until the queued work has finished or the deadline
     * passes, whichever comes first.
     */
    suspend fun syncNow(deadline: Long? = null) {
        scheduleSync(context)
        if (deadline == null) return
        withTimeoutOrNull((deadline - System.currentTimeMillis()).coerceAtLeast(0)) {
            WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow("stepup-sync")
                .first { infos -> infos.all { it.state.isFinished } }
        }
    }

    /** Cancels queued and running syncs and waits until none is left running. */
    suspend fun drainAndStopSync() {
        val work = WorkManager.getInstance(context)
        work.cancelUniqueWork("stepup-sync")
        work.getWorkInfosForUniqueWorkFlow("stepup-sync").first { infos -> infos.all { it.state.isFinished } }
    }

    /** Removes what the app keeps outside its database: cached files. */
    fun clearWorkspace() {
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /** Brings what this device hands the server for the signed-in account (its push registration) up to date. */
    fun reconcileExports() = CrewPush.refresh()
}
