/*
 * Holds UI state over a SubmissionStore: the screen reads state, error and busy, and user actions
 * go through action, which runs one suspend block at a time and turns failures into a message in
 * error. Sent or still-pending messages get a delayed reply fetch through scheduleReply. The
 * foreground and background methods start and stop a one-second ticker that advances an active,
 * unpaused run.
 */
package com.lorvevo.strideup.submission

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SubmissionViewModel(application: Application) : AndroidViewModel(application) {
    val store = SubmissionStore(application)
    private var ticker: Job? = null
    val state: StateFlow<DemoState?> = store.state
    val error = MutableStateFlow<String?>(null)
    val busy = MutableStateFlow(false)

    // Message ids whose reply is currently being fetched.
    private val replying = mutableSetOf<String>()

    companion object {
        private const val ACTIVE_TICK_MS = 1_000L
    }

    init { load() }

    fun load() = action {
        store.load()
        // Resumes reply fetches for messages that are still pending once the store has loaded.
        state.value?.messages?.filter { it.pending }?.forEach { scheduleReply(it.id) }
    }

    /**
     * A call made while busy is dropped, not queued. Failure messages containing "주세요" are shown
     * as they are, and any other failure becomes a generic save message. Cancellation is rethrown
     * so that scope teardown is not reported, and finally always clears busy.
     */
    fun action(block: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        viewModelScope.launch {
            try {
                block()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                this@SubmissionViewModel.error.value = error.message
                    ?.takeIf { it.contains("주세요") }
                    ?: "저장하지 못했어요. 잠시 후 다시 시도해 주세요."
            } finally {
                busy.value = false
            }
        }
    }

    fun clearError() {
        error.value = null
    }

    fun welcome() = action { store.welcome() }

    /** A plain suspend call: it runs inside an action that is already under way. */
    suspend fun join(id: String) = store.join(id)

    fun sendMessage(crewId: String, text: String, sent: () -> Unit) = send(crewId, text, sent)

    fun startRun() = action { startRun(this) }

    fun pauseRun(paused: Boolean) = action { pauseRun(this, paused) }

    fun finishRun() = action { store.finishRun() }

    fun createCrew(name: String, region: String, time: String, place: String, intro: String, done: () -> Unit) =
        action {
            store.create(name, region, place = place, schedule = time, intro = intro)
            done()
        }

    fun saveName(name: String) = action { renameUser(this, name) }

    fun deleteAllData() = action {
        store.reset()
        // Forgets in-flight ids so that sends after the reset are not blocked by old ones.
        replying.clear()
    }

    fun send(crewId: String, text: String, sent: () -> Unit) = action {
        val id = store.send(crewId, text)
        // Runs only after store.send returns; if send throws, neither sent nor the reply runs.
        sent()
        scheduleReply(id)
    }

    private fun scheduleReply(id: String) {
        // add returns false for an id already in flight, so each id has at most one fetch at a
        // time. The remove in finally lets a later load retry it.
        if (!replying.add(id)) return
        viewModelScope.launch {
            try {
                delay(800)
                store.reply(id)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                this@SubmissionViewModel.error.value =
                    "답장을 불러오지 못했어요. 앱을 다시 열면 이어집니다."
            }
            finally { replying.remove(id) }
        }
    }

    fun foreground() {
        // Repeated foreground calls keep the single running ticker.
        if (ticker?.isActive == true) return
        ticker = viewModelScope.launch {
            while (true) {
                delay(ACTIVE_TICK_MS)
                val active = state.value?.active
                if (active != null && !active.paused) try {
                    store.tick()
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    this@SubmissionViewModel.error.value =
                        "기록을 저장하지 못했어요. 저장 공간을 확인해 주세요."
                    // A failed tick ends the loop, so the ticker stops until foreground is called
                    // again.
                    return@launch
                }
            }
        }
    }

    fun background() {
        ticker?.cancel()
        ticker = null
        // Pauses a live run when the app leaves the foreground, and any failure here is swallowed
        // without reaching error.
        viewModelScope.launch { runCatching { if (state.value?.active != null) store.pauseRun(true) } }
    }
}
