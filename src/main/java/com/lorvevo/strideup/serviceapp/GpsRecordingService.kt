package com.lorvevo.strideup.serviceapp

import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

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

/** Records a run with GPS in the foreground. */
class GpsRecordingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private val mutable = MutableStateFlow(LiveRecording())
        val state: StateFlow<LiveRecording> = mutable.asStateFlow()

        @Volatile
        var isRunning: Boolean = false
            private set

        fun retryRecovery() = Unit
    }
}
