package com.lorvevo.strideup.serviceapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.ExperimentalSerializationApi
import org.json.JSONObject

data class ServiceUiState(
    val crews: List<CachedCrew> = emptyList(), val selectedCrew: CachedCrew? = null, val messages: List<CachedMessage> = emptyList(),
    val members: List<CrewMember> = emptyList(), val readStateReady: Boolean = false, val connected: Boolean = false, val requestBusy: Boolean = false,
    val loadingOlder: Boolean = false, val olderAvailable: Boolean = false, val readCounts: Map<Long, Int> = emptyMap(),
    val inviteCode: String? = null, val recoveryPhrase: RecoveryPhrase = RecoveryPhrase.forPersistence("", emptyArray()), val drafts: Map<String, String> = emptyMap(), val unread: Map<String, Int> = emptyMap(),
    val queueCount: Int = 0, val requestsBlocked: Boolean = false, val locationBlocked: Boolean = false, val message: String? = null, val error: String? = null,
    val signedIn: Boolean = false, val loading: Boolean = false, val busy: Boolean = false, val offline: Boolean = false,
)

@OptIn(ExperimentalCoroutinesApi::class, ExperimentalSerializationApi::class)
class ServiceViewModel(application: Application) : AndroidViewModel(application) {
    private val services = ActivityServices
    private val dao = services.store.dao()
    val account: StateFlow<AccountSession?> = services.vault.session
    val selectedCrew = MutableStateFlow<CachedCrew?>(null); private val loading = MutableStateFlow(false); private val busy = MutableStateFlow(false)
    val connected = MutableStateFlow(false); private val requestsBlocked = MutableStateFlow(false); private val locationBlocked = MutableStateFlow(false)
    private val loadingOlder = MutableStateFlow(false); private val olderAvailable = MutableStateFlow(false); private val members = MutableStateFlow<List<CrewMember>>(emptyList())
    private val readCounts = MutableStateFlow<Map<Long, Int>>(emptyMap()); val inviteCode = MutableStateFlow<String?>(null)
    private val message = MutableStateFlow<String?>(null); val error = MutableStateFlow<String?>(null); private val drafts = MutableStateFlow<Map<String, String>>(emptyMap())
    val recoveryPhrase: RecoveryPhrase get() = services.vault.revealRecoveryPhrase()
    private var pendingJoinToken: String? = null
    private var connectionJob: Job? = null
    private var readJob: Job? = null
    private var visibleReadProof: ReadProof? = null
    fun getVisibleReadProof(): ReadProof? = visibleReadProof
    @Volatile private var chatGeneration = 0L
    private var chatHistory: ChatHistorySynchronizer? = null
    private val readProofMutex = Mutex()
    private val readCountSerial = AtomicLong()

    /**
     * Does nothing when no crew is selected.
     */
    fun rotateInvite() = task { selectedCrew.value?.let { inviteCode.value = services.api.call("POST", "/crews/${it.id}/invite").getString("inviteCode") } }
    private fun detachCrew(): Job? {
        // Bumping the generation makes every running loop, collector and history pager of the
        // previous crew see a mismatch and stop. The old job is returned rather than cancelled,
        // because the caller may be that job itself.
        chatGeneration += 1; chatHistory = null; val previous = connectionJob; connectionJob = null; readJob?.cancel(); visibleReadProof = null; readCounts.value = emptyMap()
        connected.value = false; selectedCrew.value = null; members.value = emptyList(); olderAvailable.value = false
        return previous
    }
    fun openCrew(crew: CachedCrew?) {
        // The generation is captured after the detach, so only this call's coroutine matches it.
        detachCrew()?.cancel(); val generation = chatGeneration; selectedCrew.value = crew
        val session = account.value ?: return
        if (crew == null) return
        // A user blocked by deletions gets no open crew.
        if (services.deletions.blocks(session.userId)) { selectedCrew.value = null; return }
        // Paging stops once the crew is switched or closed, the account changes or deletion blocks
        // the user.
        val history = ChatHistorySynchronizer(services.store, session.userId, crew.id, shouldContinue = { chatGeneration == generation && account.value == session && selectedCrew.value?.id == crew.id && !services.deletions.blocks(session.userId) }, fetchPage = { path -> services.api.call("GET", path, session = session) })
        chatHistory = history
        connectionJob = viewModelScope.launch {
            val backoff = Ref.LongRef().apply { element = 1000 }
            while (isActive && account.value == session && chatGeneration == generation) {
                try {
                    fetchMembers(crew.id, session)
                    // The crew may have been switched while members were loading.
                    if (chatGeneration != generation) return@launch
                    fetchMessages(crew, session)
                    services.api.live(crew.id, session).collect { signal ->
                        if (chatGeneration != generation || account.value != session || selectedCrew.value?.id != crew.id) return@collect
                        backoff.element = 1000; connected.value = true
                        signal.takeIf { it.type == "message" }?.payload?.let { payload ->
                            LiveMessage(payload)?.let { live ->
                                dao.insertMessage(live.toCached(session.userId, crew.id), MessageInsertion(session.userId, crew.id, live.expiresAt?.let { latestActiveAt(Instant.now()).isBefore(Instant.ofEpochMilli(it)) } ?: false, flagMessage = false))
                                if (messages.value.isEmpty()) fetchMessages(crew, session)
                            } ?: Unit
                        } ?: if (signal.type == "message_deleted") {
                            // A blank or missing messageId deletes nothing.
                            signal.payload?.let { JSONObject(it).takeIf { item -> item.has("id").not() }?.optString("messageId").orEmpty() }
                                .takeIf { !it.isNullOrBlank() }?.let { dao.deleteMessage(session.userId, crew.id, it) }
                        } else {
                            null
                        }
                    }
                } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
                    val serviceFailure = exception as? ServiceFailure
                    // A failure from a crew that is no longer open is dropped without retrying.
                    if (chatGeneration != generation || account.value != session || selectedCrew.value?.id != crew.id) return@launch
                    // When chat access has ended, the crew is detached and this loop exits. On 401
                    // the cached messages are kept.
                    if (serviceFailure != null && endsChatAccess(serviceFailure)) {
                        error.value = serviceFailure.message; val previous = detachCrew()
                        // The detached job is this coroutine, so it is cancelled only after the messages are cleared.
                        try { if (serviceFailure.status != 401) dao.clearMessages(session.userId, crew.id) } finally { previous?.cancel() }
                        return@launch
                    }
                } finally {
                    // A newer crew may already be connected, so only this generation may clear the
                    // flag.
                    if (chatGeneration == generation) connected.value = false
                }
                // Retry waits 1 s, 2 s, 4 s, 8 s, 16 s, then 30 s from then on. Any received
                // signal resets it to 1 s.
                delay(backoff.element); backoff.element = (backoff.element * 2).coerceAtMost(30_000)
            }
        }
    }
}
