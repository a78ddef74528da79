package com.lorvevo.strideup.serviceapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

// This file shows part of the class ServiceViewModel. This part covers chat
// focus handling, marking visible messages as read, loading older messages,
// and refreshing per-message read counts.
// Members of the class used here but declared in other parts:
//   fun getError(): MutableStateFlow<String>
//   fun getMessages(): StateFlow<List<CachedMessage>>
//   private fun cacheIsCurrent(a: AccountSession): () -> Boolean
//   private fun task(block: suspend () -> Unit)
class ServiceViewModel(application: Application) : AndroidViewModel(application) {
    private val services = ActivityServices
    private val dao = services.store.dao()
    val account: StateFlow<AccountSession?> = services.vault.session
    private var chatHistory: ChatHistorySynchronizer? = null
    val selectedCrew = MutableStateFlow<CachedCrew?>(null)
    private val olderAvailable = MutableStateFlow(false)
    val readCounts = MutableStateFlow<Map<Long, Int>>(emptyMap())
    private var chatForeground = false
    private var visibleReadProof: ReadProof? = null
    private var readJob: Job? = null
    @Volatile
    private var chatGeneration = 0L
    private val notice = MutableStateFlow("")
    private suspend fun fetchMessages(c: CachedCrew, a: AccountSession, before: Long? = null, deltaOnly: Boolean = false) {
        val synchronizer = chatHistory ?: return
        val refresh = synchronizer.refresh(before != null, deltaOnly)
        // The refresh suspends, so drop its result if the synchronizer, account or selected crew
        // changed meanwhile.
        if (chatHistory != synchronizer || account.value != a || selectedCrew.value?.id != c.id) return
        if (refresh.replaced) olderAvailable.value = refresh.window.hasOlder
        val visible = refresh.window.messages.mapTo(mutableSetOf()) { it.id }
        // A replaced window discards all counts. Otherwise counts outside the window are kept and
        // the window's counts override them.
        val current = if (refresh.replaced) emptyMap() else readCounts.value.filterKeys { it !in visible }
        readCounts.value = current + refresh.window.readCounts
        if (refresh.window.reset) notice.value =
            "서버 대화 범위가 달라져 현재 대화로 갱신했어요."
    }

    /**
     * Leaving the foreground cancels the pending mark and clears the proof, so the same proof is
     * marked again on return.
     */
    fun setChatForeground(value: Boolean) { chatForeground = value; if (!value) { readJob?.cancel(); visibleReadProof = null } }

    fun markVisibleRead(crewId: String, proof: ReadProof?) {
        val session = account.value ?: return
        val cacheOwner = cacheIsCurrent(session)
        val generation = chatGeneration
        if (!chatForeground || selectedCrew.value?.id != crewId) return
        // A repeated proof is ignored, so re-reporting the same position starts no new timer.
        if (proof == visibleReadProof) return
        visibleReadProof = proof
        readJob?.cancel()
        if (proof?.crewId == crewId) readJob =
            viewModelScope.launch {
                // A 500 ms debounce. Every condition is checked again after the wait.
                delay(500); if (!chatForeground ||
                    visibleReadProof != proof ||
                    account.value != session ||
                    selectedCrew.value?.id != crewId
                ) return@launch
                if (messages.value.none { it.readProof() == proof }) return@launch
                try {
                    // The condition also compares the generation and cache owner captured before
                    // the launch.
                    dao.markReadIfCurrent(session.userId, proof) {
                        cacheOwner() && chatGeneration == generation &&
                            chatForeground &&
                            selectedCrew.value?.id == crewId
                    }
                    services.scheduleSync(getApplication())
                } catch (e: CancellationException) { throw e } catch (_: Exception) {
                    // Clearing the proof lets the same proof retry on its next report.
                    visibleReadProof = null
                    error.value = "읽음 위치를 저장하지 못했어요. 저장 공간을 확인해 주세요."
                }
            }
    }
    /**
     * The first cached message's id is passed as `before` to request older history.
     */
    fun loadOlder() = task { val c = selectedCrew.value ?: return@task; val a = account.value ?: return@task; val first = messages.value.firstOrNull() ?: return@task; fetchMessages(c, a, first.id) }
    internal suspend fun refreshReadCounts(c: CachedCrew, a: AccountSession) {
        val generation = chatGeneration
        val own = messages.value.filter { it.senderId == a.userId && !it.deleted }
        val collected = mutableMapOf<Long, Int>()
        // Ids are sent 100 per request, so 250 own messages take 3 calls.
        own.map { it.id }.chunked(100).forEach { ids ->
            val result = services.api.call(
                "POST",
                "/crews/${c.id}/messages/receipts",
                JSONObject().put("ids", JSONArray(ids)),
                a
            ) as JSONObject
            val rows = result.getJSONArray("receipts")
            require(rows.length() == ids.size)
            val returned = mutableSetOf<Long>()
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val id = row.getLong("id")
                // Each row must match one requested id exactly once and carry a "count" key. A
                // null count leaves no entry.
                require(id in ids && returned.add(id) && row.has("count"))
                if (!row.isNull("count")) {
                    val count = row.getInt("count")
                    require(count >= 0)
                    collected[id] = count
                }
            }
        }
        if (chatGeneration != generation ||
            account.value != a ||
            selectedCrew.value?.id != c.id
        ) return
        // Own messages are fully replaced, so an own id without a count loses its old value.
        val retained = readCounts.value.filterKeys { id -> own.none { it.id == id } }
        readCounts.value = retained + collected
    }
}
