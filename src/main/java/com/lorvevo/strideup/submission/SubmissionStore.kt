/*
 * Keeps a single DemoState for a running and crew demo in SharedPreferences and publishes it
 * through a StateFlow. load must run first: it restores the stored JSON or falls back to seedDemo.
 * Every later mutation goes through change, which holds the mutex on the IO dispatcher, applies a
 * transform to the current value, commits it synchronously and only then publishes it. A failed
 * require or check aborts before anything is written.
 */
package com.lorvevo.strideup.submission

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.UUID

class SubmissionStore(context: Context, prefsName: String = "submission-demo-v1") {
    private val prefs: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    private val lock = Mutex()

    private val mutable = MutableStateFlow<DemoState?>(null)

    val state: StateFlow<DemoState?> = mutable.asStateFlow()

    suspend fun load() = withContext(Dispatchers.IO) {
        lock.withLock {
            // Only the first load reads storage; later calls leave the in-memory state untouched,
            // so the forced pause is applied once per store instance.
            if (mutable.value == null) {
                val loaded = prefs.getString(KEY_STATE, null)?.let { decode(JSONObject(it)) } ?: seedDemo()
                // A run restored from storage always comes back paused.
                persist(loaded.copy(active = loaded.active?.copy(paused = true)))
            }
        }
    }

    private fun persist(next: DemoState) {
        // commit blocks and returns false if the write fails, and check then throws before the
        // flow is updated, so observers only see state that was saved.
        check(prefs.edit().putString(KEY_STATE, next.encode().toString()).commit()) {
            "저장 공간을 확인하고 다시 시도해 주세요."
        }
        mutable.value = next
    }

    private suspend fun change(transform: (DemoState) -> DemoState) = withContext(Dispatchers.IO) {
        lock.withLock {
            // Throws IllegalStateException if load has not filled the state yet.
            persist(transform(checkNotNull(mutable.value)))
        }
    }

    suspend fun welcome() = change { it.copy(welcomed = true) }

    suspend fun rename(name: String) = change {
        // Length is checked after trimming and the trimmed text is stored, so "  Kim  " is saved
        // as "Kim" while "   " is rejected.
        require(name.trim().length in 1..16) { "이름은 1~16자로 적어 주세요." }
        it.copy(name = name.trim())
    }

    suspend fun join(id: String) = change { current ->
        require(current.crews.any { it.id == id })
        // A crew that is already joined keeps its count, so repeating join never adds a second
        // member.
        val crews = current.crews.map { crew ->
            if (crew.id == id && !crew.joined) crew.copy(joined = true, members = crew.members + 1) else crew
        }
        current.copy(crews = crews)
    }

    suspend fun create(name: String, region: String, place: String, schedule: String, intro: String): String {
        // Inputs are validated before the lock is taken, and the id is generated here so the
        // caller gets it back after change returns.
        require(name.trim().length in 2..24) { "크루 이름은 2~24자로 적어 주세요." }
        require(region.trim().length in 1..20) { "활동 지역은 1~20자로 적어 주세요." }
        require(place.trim().length in 1..50) { "모이는 곳은 1~50자로 적어 주세요." }
        require(schedule.trim().length in 1..50) { "러닝 시간은 1~50자로 적어 주세요." }
        require(intro.trim().length <= 140) { "크루 소개는 140자 이내로 적어 주세요." }
        val id = UUID.randomUUID().toString()
        // The new crew is placed at the head of the list, and its welcome message id is "welcome-"
        // plus the crew id.
        change { current ->
            current.copy(
                crews = listOf(
                    DemoCrew(
                        id = id,
                        name = name.trim(),
                        region = region.trim(),
                        place = place.trim(),
                        schedule = schedule.trim(),
                        intro = intro.trim().ifBlank { "속도보다 함께 달리는 즐거움. 편하게 인사해 주세요!" },
                        members = 1,
                        joined = true,
                        owned = true
                    )
                ) + current.crews,
                messages = current.messages + DemoMessage(
                    id = "welcome-$id",
                    crewId = id,
                    sender = "러닝 도우미",
                    body = "크루가 열렸어요! 첫 인사나 함께 달릴 약속을 남겨 보세요. 가입하기 탭에서도 이 방을 찾을 수 있어요."
                )
            )
        }
        return id
    }

    suspend fun send(crewId: String, body: String): String {
        require(body.trim().length in 1..500) { "메시지는 1~500자로 적어 주세요." }
        val id = UUID.randomUUID().toString()
        change { current ->
            check(current.crews.any { it.id == crewId && it.joined })
            current.copy(
                messages = current.messages + DemoMessage(
                    id = id,
                    crewId = crewId,
                    sender = current.name,
                    body = body.trim(),
                    mine = true,
                    pending = true
                )
            )
        }
        return id
    }

    suspend fun reply(messageId: String) = change { state ->
        val message = state.messages.firstOrNull { it.id == messageId && it.mine && it.pending } ?: return@change state
        val crew = state.crews.first { it.id == message.crewId }
        val response = DemoMessage(
            id = "reply-$messageId",
            crewId = crew.id,
            sender = "러닝 도우미",
            body = demoReply(message.body, crew),
            replyTo = messageId
        )
        // Clearing pending together with appending the reply makes this the only reply for that
        // message.
        val messages = state.messages.map { if (it.id == messageId) it.copy(pending = false) else it }
        state.copy(messages = messages + response)
    }

    suspend fun startRun() = change {
        // An active run is kept as it is, so calling startRun twice does not restart the timer.
        if (it.active == null) {
            it.copy(active = DemoActiveRun(id = UUID.randomUUID().toString()))
        } else {
            it
        }
    }

    /**
     * A run that has reached its target stays paused: with elapsed 30 and target 30,
     * pauseRun(false) still stores paused = true.
     */
    suspend fun pauseRun(paused: Boolean) = change { current ->
        current.copy(active = current.active?.let { it.copy(paused = paused || it.elapsed >= it.targetMinutes) })
    }

    suspend fun tick() = change { state ->
        val active = state.active ?: return@change state
        if (active.paused) {
            return@change state
        }
        // Each tick adds one minute up to the target; from 29 of 30 it reaches 30 and pauses
        // itself.
        val elapsed = minOf(active.elapsed + 1, active.targetMinutes)
        state.copy(active = active.copy(elapsed = elapsed, paused = elapsed == active.targetMinutes))
    }

    suspend fun finishRun(): String? {
        var runId: String? = null
        // runId stays null when there is no run or no minute has elapsed, and the active run is
        // then kept.
        change { state ->
            val active = state.active?.takeIf { it.elapsed > 0 } ?: return@change state
            runId = active.id
            // Elapsed minutes become seconds and distance, for example 12 minutes gives 720
            // seconds and 2.0 km.
            state.copy(
                active = null,
                runs = listOf(
                    DemoRun(
                        id = active.id,
                        at = System.currentTimeMillis(),
                        seconds = active.elapsed * 60,
                        km = active.elapsed / 6.0
                    )
                ) + state.runs
            )
        }
        return runId
    }

    /** Deletes everything stored on this device, then starts again from the demo seed. */
    suspend fun reset() = withContext(Dispatchers.IO) {
        lock.withLock {
            // Every key in this preferences file is removed before the seed is written, and unlike
            // load the seed is published without changing the pause.
            check(prefs.edit().clear().commit()) { "저장 공간을 확인하고 다시 시도해 주세요." }
            persist(seedDemo())
        }
    }

    private companion object {
        const val KEY_STATE = "state"
    }
}
