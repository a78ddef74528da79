/*
 * Records one run at a time in a foreground service, driven by start, pause, resume and finish
 * intents from the companion's helpers. A start goes through RunStartGate, which creates the run
 * in the store only while allowed() holds. GPS fixes, step-counter events and a five-second loop
 * then rebuild the TrackedRun, hand it to the checkpoint writer and publish a LiveRecording
 * snapshot on the companion's StateFlow. Finish hands one last copy to RunFinalization and the
 * writer's finish, then stops the service. If the service is destroyed with a run still set,
 * onDestroy hands that run to the shared recovery gate, which lives in the companion so it
 * outlives the instance.
 */
package com.lorvevo.strideup.serviceapp

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.lorvevo.strideup.R
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** What the home page shows of the run being recorded, and what it blocks meanwhile. */
data class LiveRecording(
    val run: TrackedRun? = null,
    val starting: Boolean = false,
    val saving: Boolean = false,
    val finishing: Boolean = false,
    val recovering: Boolean = false,
    val recoveryFailed: Boolean = false,
) {
    /** No sign-in, sign-out or deletion while a run is being started, recorded, saved or recovered. */
    val blocksAccountChange: Boolean get() = run != null || starting || saving || finishing || recovering
}

/**
 * Records a run in the foreground: GPS fixes from the platform's LocationManager and steps from the step counter.
 * The run is written when it starts (RunStartGate), after each change (RunCheckpointWriter, latest only) and once
 * when it ends (RunFinalization, retried on failure). A run the system stopped is marked interrupted
 * (RunRecoveryGate). Runs belong to the signed-in user, or to "guest".
 */
class GpsRecordingService : Service(), LocationListener, SensorEventListener {
    /**
     * The SupervisorJob keeps one failed child from cancelling the rest, and onDestroy cancels the
     * whole job. Main.immediate runs the coroutines on the same thread as the main-looper location
     * callbacks that also touch these fields.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * busy is true while a start is being prepared; begin refuses a second start meanwhile, and
     * publish reports it as starting.
     */
    private val gate = RunStartGate()
    /**
     * Decides whether updates may go on (canContinue) and holds the final copy (pending) until it
     * is saved or the save fails.
     */
    private val finalization = RunFinalization()
    /**
     * Set in onCreate, which the platform runs before any onStartCommand can reach begin or
     * update.
     */
    private lateinit var writer: RunCheckpointWriter<TrackedRun>
    // Active time runs on the monotonic clock, so a change of the wall clock doesn't change it.
    private val clock = ActiveClock()
    /**
     * Immutable; each fix replaces it with the result of add.
     */
    private var measurement = TrackMeasurement()
    private val points = mutableListOf<TrackPoint>()
    /**
     * Stamped on every TrackPoint; pause raises it, so the points on either side of a pause fall
     * into different segments.
     */
    private var segment = 0
    /**
     * -1 means no counter reading since the start or the last pause. The step counter reports a
     * running total, so the first reading becomes the base.
     */
    private var stepBase = -1f
    private var stepsBefore = 0
    private var steps = 0
    /**
     * Null while nothing is being recorded; otherwise its status is "recording" or "paused".
     */
    private var run: TrackedRun? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The companion's isRunning is true from here until onDestroy clears it.
        instance = this
        writer = RunCheckpointWriter(scope, { ActivityServices.store.dao().save(it) }) { /* the next checkpoint or the final save writes it again */ }
    }

    /**
     * An intent with any other action, or none, is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> begin()
            ACTION_PAUSE -> pause()
            ACTION_RESUME -> resume()
            ACTION_FINISH -> finish()
        }
        // The system does not restart the service after killing it; the unsaved run goes to
        // recovery through onDestroy instead.
        return START_NOT_STICKY
    }

    /**
     * finishing means a final copy is held but not being written, as after a failed save that is
     * waiting for a retry. The recovery fields come from the companion's gate.
     */
    private fun publish() {
        mutable.value = LiveRecording(
            run = run, starting = gate.busy, saving = finalization.saving,
            finishing = finalization.pending != null && !finalization.saving,
            recovering = recovery.state == RunRecoveryState.RECOVERING, recoveryFailed = recovery.state == RunRecoveryState.FAILED,
        )
    }

    @SuppressLint("MissingPermission") // the home page starts a run only once the permissions are granted
    private fun begin() {
        // A repeated start is ignored while a run exists or another start is still being prepared.
        if (run != null || gate.busy) return
        // Enters the foreground at once, before any suspension, because the companion's start uses
        // startForegroundService.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        scope.launch {
            ActivityServices.ready.await()
            // Read only after the store is ready. A signed-out user records as "guest".
            val owner = ActivityServices.vault.session.value?.userId ?: "guest"
            val now = System.currentTimeMillis()
            // A new run starts with start and end at the same time, zero active time, steps and
            // distance, and an empty track "[]".
            val created = TrackedRun(UUID.randomUUID().toString(), owner, now, now, 0L, 0, 0.0, "[]", "recording", "good")
            val dao = ActivityServices.store.dao()
            // The gate and createRunIfCurrent both call this, so a start is refused if an account
            // change or deletion begins, recovery blocks starts, or the signed-in user changes.
            fun allowed() = !ActivityServices.accountChangeStarting && !ActivityServices.accountDeletionStarting &&
                !recovery.blocksStart && !ActivityServices.deletions.blocks(owner) &&
                (ActivityServices.vault.session.value?.userId ?: "guest") == owner
            val result = try {
                // The first block publishes the starting state and then writes the run. The abort
                // block undoes the start for this id and owner.
                gate.prepare(::allowed, { publish(); dao.createRunIfCurrent(created, ::allowed) }, { dao.abortRunStart(created.id, owner) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure other than cancellation counts as a refusal, so the UI returns to
                // idle. Cancellation is rethrown so onDestroy's cancel still ends the coroutine.
                RunStartResult.REJECTED
            }
            if (result != RunStartResult.READY) {
                publish()
                if (run == null) stopSelf()
                return@launch
            }
            run = created
            // Active time starts only once the run exists in the store.
            clock.resume(SystemClock.elapsedRealtime())
            getSystemService(LocationManager::class.java)
                ?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 3f, this@GpsRecordingService, Looper.getMainLooper())
            getSystemService(SensorManager::class.java)?.let { sensors ->
                sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let { sensors.registerListener(this@GpsRecordingService, it, SensorManager.SENSOR_DELAY_NORMAL) }
            }
            publish()
            // The active time moves on its own; a checkpoint every few seconds keeps it.
            while (run != null && finalization.canContinue) {
                delay(5_000)
                update()
            }
        }
    }

    /** The run as it stands now, saved as a checkpoint. */
    private fun update() {
        val current = run ?: return
        // Once finalization has begun the run is frozen, so a late fix or step cannot change the
        // copy being saved.
        if (!finalization.canContinue) return
        // endedAt moves on each update, so a checkpoint always holds the latest time. The whole
        // track is serialized again each time.
        run = current.copy(
            endedAt = System.currentTimeMillis(), activeMillis = clock.milliseconds(SystemClock.elapsedRealtime()),
            steps = steps, distanceMeters = measurement.meters, trackJson = points.toJson(),
            quality = if (measurement.limited) "limited" else "good",
        )
        writer.checkpoint(run!!)
        publish()
    }

    override fun onLocationChanged(location: Location) {
        val current = run ?: return
        // Fixes that arrive while paused are dropped.
        if (current.status != "recording") return
        val point = TrackPoint(location.latitude, location.longitude, location.time, location.accuracy.toDouble(), segment)
        points += point
        measurement = measurement.add(point)
        update()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Steps count only while recording.
        if (run?.status != "recording") return
        val total = event.values[0]
        if (stepBase < 0) stepBase = total
        // Example: stepsBefore 120, base 5000, total 5030 gives 150 steps.
        steps = stepsBefore + (total - stepBase).toInt()
        update()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun pause() {
        val current = run ?: return
        // Pausing twice, or after finish has begun, does nothing.
        if (current.status != "recording" || !finalization.canContinue) return
        clock.pause(SystemClock.elapsedRealtime())
        // Distance never spans a pause: the next fix starts a new segment, and steps taken meanwhile don't count.
        segment += 1
        // stepsBefore keeps the count so far, and the reset base makes the first reading after the
        // pause the new starting point.
        stepsBefore = steps
        stepBase = -1f
        run = current.copy(status = "paused")
        update()
    }

    private fun resume() {
        val current = run ?: return
        if (current.status != "paused" || !finalization.canContinue) return
        // Segment and step base stay as pause left them, so the next fix and reading start fresh.
        clock.resume(SystemClock.elapsedRealtime())
        run = current.copy(status = "recording")
        update()
    }

    private fun finish() {
        if (run == null) return
        // Brings the run up to date first, so the final copy includes the latest fix and steps.
        update()
        // begin returns null when finalization is already under way, so a repeated finish does
        // nothing.
        val final = finalization.begin { run!!.copy(endedAt = System.currentTimeMillis(), activeMillis = clock.milliseconds(SystemClock.elapsedRealtime())) }
            ?: return
        publish()
        scope.launch {
            try {
                // On success the order matters: run is cleared before stopSelf, so the onDestroy
                // that follows has nothing to recover.
                writer.finish(final)
                finalization.saved()
                run = null
                stopRecording()
                ActivityServices.scheduleSync(applicationContext)
                publish()
                stopSelf()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // "다시 저장" tries the same run again.
                finalization.failed()
                publish()
            }
        }
    }

    /**
     * Runs both after a successful finish and in onDestroy, so it may be called twice.
     */
    private fun stopRecording() {
        getSystemService(LocationManager::class.java)?.removeUpdates(this)
        getSystemService(SensorManager::class.java)?.unregisterListener(this)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    override fun onDestroy() {
        stopRecording()
        // Closed before the scope is cancelled.
        writer.close()
        // Captured before run is cleared below.
        val stopped = run
        val job = scope.coroutineContext[Job]!!
        job.cancel()
        instance = null
        run = null
        publish()
        // The system stopped a run that was not saved: it is kept as interrupted once this service's work has ended.
        if (stopped != null) recovery.begin(stopped, job)
        super.onDestroy()
    }

    private fun notification(): Notification {
        // Creating a channel that already exists leaves it unchanged, so this can run on every
        // start.
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "러닝 기록", NotificationManager.IMPORTANCE_LOW))
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_walk)
            .setContentTitle("러닝 기록 중")
            .setContentText("GPS로 경로와 시간을 기록하고 있어요.")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "run_recording"
        private const val NOTIFICATION_ID = 6205
        private const val ACTION_START = "com.lorvevo.strideup.run.START"
        private const val ACTION_PAUSE = "com.lorvevo.strideup.run.PAUSE"
        private const val ACTION_RESUME = "com.lorvevo.strideup.run.RESUME"
        private const val ACTION_FINISH = "com.lorvevo.strideup.run.FINISH"

        /**
         * Held in the companion, so the UI can watch it whether or not a service instance exists.
         */
        private val mutable = MutableStateFlow(LiveRecording())
        val state: StateFlow<LiveRecording> = mutable.asStateFlow()

        /**
         * isRunning can be read from any thread.
         */
        @Volatile
        private var instance: GpsRecordingService? = null
        val isRunning: Boolean get() = instance != null

        /**
         * On the IO dispatcher; it marks the stopped run as interrupted in the store for its
         * owner. Its state callback updates only the two recovery fields of the published
         * snapshot.
         */
        private val recovery = RunRecoveryGate<TrackedRun>(
            CoroutineScope(SupervisorJob() + Dispatchers.IO),
            { stopped -> ActivityServices.store.dao().interruptStoppedRun(stopped.id, stopped.ownerId) },
            { mutable.value = mutable.value.copy(recovering = it == RunRecoveryState.RECOVERING, recoveryFailed = it == RunRecoveryState.FAILED) },
        )

        fun retryRecovery() = recovery.retry()

        /**
         * Only the start uses startForegroundService; begin enters the foreground right away to
         * match it.
         */
        fun start(context: Context) = ContextCompat.startForegroundService(context, intent(context, ACTION_START))
        fun pause(context: Context) = context.startService(intent(context, ACTION_PAUSE))
        fun resume(context: Context) = context.startService(intent(context, ACTION_RESUME))
        fun finish(context: Context) = context.startService(intent(context, ACTION_FINISH))

        private fun intent(context: Context, action: String) = Intent(context, GpsRecordingService::class.java).setAction(action)
    }
}
