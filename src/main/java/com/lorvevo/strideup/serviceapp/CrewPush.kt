/*
 * Manages push notifications for crew messages: init builds the Firebase app from service
 * settings, creates the notification channel and, once shared services are ready, calls refresh
 * each time the session or the pending deletions change. Reconciliation passes the current
 * session, permission, configuration and block state to the coordinator, and registration work
 * runs as one unique WorkManager job. sync, behind a mutex, registers or unregisters the Firebase
 * SDK, uploads the pending binding and reports whether another pass is needed. Incoming data is
 * shown only while the coordinator accepts it, and notification taps become openRequest values.
 * init must run first, since the other members read the lateinit context and coordinator.
 */
package com.lorvevo.strideup.serviceapp

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object CrewPush {
    const val CHANNEL = "crew_messages"
    private const val NOTIFICATION_ID = 6204
    /**
     * All crew notifications share this tag and NOTIFICATION_ID, so a new one replaces the shown
     * one, and clearDisplayed cancels by this tag.
     */
    private const val TAG = "stepup-crew"

    // Firebase stays unconfigured while any of these values is blank. They come from the service settings.
    private object FirebaseConfig {
        val applicationId get() = setting("firebase_application_id")
        val apiKey get() = setting("firebase_api_key")
        val projectId get() = setting("firebase_project_id")
        val senderId get() = setting("firebase_sender_id")
        /**
         * Settings are read on every access, so a changed value counts at the next check. Reading
         * any of them before init throws, because context is lateinit.
         */
        private fun setting(key: String) = ServiceSettings.of(context).getString(key, "").orEmpty()
        val configured: Boolean get() = listOf(applicationId, apiKey, projectId, senderId).all(String::isNotBlank)
    }

    val configured: Boolean get() = FirebaseConfig.configured

    /**
     * Set once by init to the application context.
     */
    private lateinit var context: Context
    lateinit var coordinator: PushRegistrationCoordinator
        private set
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later refresh and
     * setConsent calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes sync passes so that two workers never register, unregister or upload at the same
     * time.
     */
    private val sdkMutex = Mutex()
    /**
     * Completes after the coordinator has loaded, or exceptionally if startup fails. Every later
     * await then returns at once or rethrows that failure.
     */
    val ready = CompletableDeferred<Unit>()
    /**
     * User-facing status message, or null when there is nothing to report.
     */
    val issue = MutableStateFlow<String?>(null)
    val openRequest = MutableStateFlow<PushOpenRequest?>(null)

    @Synchronized
    fun init(appContext: Context) {
        // Together with @Synchronized this makes init idempotent: any call after the first returns
        // here.
        if (::context.isInitialized) return
        context = appContext.applicationContext
        coordinator = PushRegistrationCoordinator(EncryptedPushJournal(context))
        createChannel(context)
        if (FirebaseConfig.configured) {
            runCatching {
                val apps = FirebaseApp.getApps(context)
                // Reuses an existing default app rather than initializing a second one.
                if (apps.isEmpty()) {
                    FirebaseApp.initializeApp(
                        context,
                        FirebaseOptions.Builder()
                            .setApplicationId(FirebaseConfig.applicationId)
                            .setApiKey(FirebaseConfig.apiKey)
                            .setProjectId(FirebaseConfig.projectId)
                            .setGcmSenderId(FirebaseConfig.senderId)
                            .build(),
                    )
                }
                FirebaseApp.getInstance().setDataCollectionDefaultEnabled(false)
                // With auto-init off, FCM makes no token by itself, so registration happens only
                // through the register() call in sync.
                FirebaseMessaging.getInstance().isAutoInitEnabled = false
                FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(false)
            }.onFailure {
                // A Firebase failure only records a message. The startup coroutine below still
                // runs.
                issue.value = "이 앱의 알림 연결 설정을 확인해야 해요."
            }
        }
        scope.launch {
            try {
                // Order matters: shared services first, then the coordinator's stored state, and
                // only then ready, which every other entry point awaits.
                ActivityServices.ready.await()
                coordinator.initialize()
                ready.complete(Unit)
                // combine emits once both flows have a value and again on each change of either.
                // Each emission launches its own refresh.
                combine(ActivityServices.vault.session, ActivityServices.deletions.pending) { _, _ -> }
                    .collect { refresh() }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so that it is not reported as a storage failure.
                throw failure
            } catch (_: Exception) {
                issue.value = "저장된 알림 설정을 읽을 수 없어 알림을 표시하지 않아요. 러닝 기록은 유지됩니다."
                // Failing ready makes every later await throw, so refresh and setConsent show
                // their own messages and sync throws.
                ready.completeExceptionally(IOException("Push storage unavailable"))
            }
        }
    }

    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "크루 메시지",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "크루의 새 메시지를 알려드려요. 메시지 본문과 위치는 표시하지 않아요."
                // Private visibility hides the notification contents on a secure lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
    }

    fun permitted(context: Context): Boolean {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so it counts as granted.
        val systemGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        val channel = context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(CHANNEL)
        return systemGranted &&
            NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE)
    }

    /**
     * A signed-out session is never blocked. A signed-in one is blocked while account deletion is
     * starting or its user has a pending deletion.
     */
    private fun blocked(account: AccountSession?) =
        account != null && (ActivityServices.accountDeletionStarting || ActivityServices.deletions.blocks(account.userId))

    private suspend fun reconcile(consent: Boolean? = null) {
        // Only setConsent passes a consent value. Every other caller leaves it null.
        coordinator.reconcile(
            ActivityServices.vault.session.value,
            permitted(context),
            FirebaseConfig.configured && ActivityServices.api.configured,
            blocked(ActivityServices.vault.session.value),
            consent,
        )
        // Removes shown crew notifications as soon as the coordinator no longer wants push.
        if (!wants()) clearDisplayed()
    }

    private fun wants() = coordinator.wants(
        ActivityServices.vault.session.value,
        permitted(context),
        FirebaseConfig.configured && ActivityServices.api.configured,
        blocked(ActivityServices.vault.session.value),
    )

    fun refresh() {
        scope.launch {
            try {
                ready.await()
                reconcile()
                // Work is queued only when the coordinator holds a snapshot.
                if (coordinator.snapshot.value != null) schedule()
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                issue.value = "알림 설정 반영을 다시 시도해 주세요."
            }
        }
    }

    fun setConsent(enabled: Boolean, expected: AccountSession) {
        scope.launch {
            try {
                ready.await()
                // Drops the request if the session changed after the caller read it.
                if (ActivityServices.vault.session.value != expected) return@launch
                // Only enabling is checked here. Disabling always goes through, so consent can be
                // withdrawn even while unconfigured or without permission.
                if (enabled && (!FirebaseConfig.configured || !ActivityServices.api.configured || !permitted(context) || blocked(expected))) {
                    issue.value = "서버 연결과 휴대폰 알림 허용 상태를 확인해 주세요."
                    return@launch
                }
                issue.value = null
                reconcile(consent = enabled)
                schedule()
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                issue.value = "알림 설정을 저장하지 못했어요. 다시 시도해 주세요."
            }
        }
    }

    fun schedule() {
        val request = OneTimeWorkRequestBuilder<PushRegistrationWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE queues the new request after a running one, and replaces the chain if
        // the earlier work failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "stepup-push-registration",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    suspend fun registered(fid: String) {
        ready.await()
        // The coordinator records the new installation id before reconciling, so the scheduled
        // pass can bind it.
        coordinator.registered(fid)
        reconcile()
        schedule()
    }

    /** Returns whether another worker pass is required. */
    suspend fun sync(): Boolean = sdkMutex.withLock {
        // Waits inside the lock, so queued passes also wait for startup.
        ready.await()
        reconcile()
        var retryNeeded = false
        try {
            if (wants() && coordinator.needsSdkRefresh()) {
                // Marked before the network call so the coordinator sees a registration in
                // progress.
                coordinator.sdkStarting()
                FirebaseMessaging.getInstance().register().awaitPush()
            } else if (!wants() && coordinator.snapshot.value?.sdkRegistered == true) {
                // Cleanup without configuration throws, which marks the pass for retry.
                if (!configured) throw IOException("FCM configuration unavailable for cleanup")
                FirebaseMessaging.getInstance().unregister().awaitPush()
                coordinator.unregistered()
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            retryNeeded = true
            issue.value = "알림 서비스 등록·해제를 다시 시도할게요."
        }
        // Runs again so the upload sees any state changed by the SDK step.
        reconcile()
        val account = ActivityServices.vault.session.value
        if (account != null) {
            try {
                coordinator.upload(
                    account,
                    {
                        // The upload is allowed only while the same account is signed in with an
                        // unexpired session. A pending enable also needs wants(). A pending
                        // disable, or no pending binding, always passes.
                        ActivityServices.vault.session.value == account &&
                            account.expiresAt > System.currentTimeMillis() &&
                            (coordinator.snapshot.value?.pending?.let { !it.enabled || wants() } ?: true)
                    },
                ) { token, body -> ActivityServices.api.call("PUT", "/push/registrations/$token", body, account, 200) }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                retryNeeded = true
                // A PUSH_UNAVAILABLE server code gets its own message. Every other failure gets
                // the generic retry message.
                issue.value = if (failure is ServiceFailure && failure.code == "PUSH_UNAVAILABLE")
                    "서버의 알림 서비스 연결을 준비 중이에요."
                else
                    "알림 설정을 서버에 반영하지 못했어요. 연결되면 다시 시도할게요."
            }
        }
        // Clears the message only when both the SDK step and the upload succeeded.
        if (!retryNeeded) issue.value = null
        // A failed step or a binding still pending calls for another pass.
        (retryNeeded || coordinator.snapshot.value?.pending != null || (wants() && coordinator.needsSdkRefresh()))
    }

    fun clearDisplayed() {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Filters by tag so only crew notifications are cancelled.
        manager.activeNotifications
            .filter { it.tag == TAG }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * Returns null when the coordinator rejects the data for the current session and state.
     */
    fun acceptedCrew(data: Map<String, String>): String? = coordinator.accepts(
        data,
        ActivityServices.vault.session.value,
        permitted(context),
        FirebaseConfig.configured && ActivityServices.api.configured,
        blocked(ActivityServices.vault.session.value),
    )

    fun show(data: Map<String, String>) {
        // Checks before building so rejected data costs nothing. The state can change while the
        // notification is built.
        if (acceptedCrew(data) == null) return
        val notification = buildCrewNotification(context, data)
        // Checks again after the notification has been built.
        if (acceptedCrew(data) == null) return
        // A failing notify is ignored.
        runCatching {
            context.getSystemService(NotificationManager::class.java)!!.notify(TAG, NOTIFICATION_ID, notification)
        }
    }

    fun handleIntent(intent: Intent?) {
        // Only the crew-open action is handled, and a null intent returns here.
        if (intent?.action != "com.lorvevo.strideup.OPEN_CREW") return
        val extras = listOf("type", "crewId", "installationId", "registrationRevision")
        // Missing extras become empty strings. If reading any extra throws, the intent is ignored
        // and its extras are left in place.
        val values = runCatching { extras.associateWith { intent.getStringExtra(it).orEmpty() } }.getOrNull() ?: return
        // Any value over 200 characters drops the whole intent.
        if (values.values.any { it.length > 200 }) return
        if (pushUUID(values.getValue("crewId"))) {
            // A fresh random id on each tap makes repeated taps on the same crew distinct values.
            openRequest.value = PushOpenRequest(UUID.randomUUID().toString(), values)
        }
        // Stripping the extras and resetting the action means a later handleIntent on the same
        // Intent returns at the action check.
        extras.forEach(intent::removeExtra)
        intent.action = Intent.ACTION_MAIN
    }
}
