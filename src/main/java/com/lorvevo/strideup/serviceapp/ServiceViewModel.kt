package com.lorvevo.strideup.serviceapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicLong

class ServiceViewModel(application: Application) : AndroidViewModel(application) {
    internal val services = ActivityServices
    internal val dao = services.store.dao()

    val account = services.vault.session
    val pendingDeletion = services.deletions.pending
    val deletionIssue = services.deletions.issue
    val recording = GpsRecordingService.state
    val ready = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    val notice = MutableStateFlow<String?>(null)
    val busy = MutableStateFlow(false)
    val recoveryCode = MutableStateFlow<String?>(null)
    val selectedCrew = MutableStateFlow<CachedCrew?>(null)
    val inviteCode = MutableStateFlow<String?>(null)
    val connected = MutableStateFlow(false)
    val olderAvailable = MutableStateFlow(false)
    val members = MutableStateFlow<List<CrewMember>>(emptyList())
    val blockedUsers = MutableStateFlow<List<BlockedUser>>(emptyList())
    val canModerate = MutableStateFlow(false)
    val moderationReports = MutableStateFlow<List<ModerationReport>>(emptyList())
    val moderationState = MutableStateFlow("open")
    val moreReports = MutableStateFlow(false)
    val unreadCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val readCounts = MutableStateFlow<Map<Long, Int>>(emptyMap())
    internal val cacheRevision = AtomicLong()
    internal var reportCursor: JSONObject? = null
    internal var visibleReadProof: ReadProof? = null
    private var chatForeground = false
    @Volatile
    internal var chatGeneration = 0L
    private var chatHistory: ChatHistorySynchronizer? = null
    private var connectionJob: Job? = null
    private var readJob: Job? = null
    private val crewRefreshMutex = Mutex()

    /**
     * WhileSubscribed(5_000) keeps the query alive for 5 s after the last collector stops, so a
     * brief resubscribe does not restart it.
     */
    val runs: StateFlow<List<TrackedRun>> = account.flatMapLatest { session ->
        if (session == null) flowOf(emptyList()) else dao.runs(session.userId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val crews: StateFlow<List<CachedCrew>> = account.flatMapLatest { session ->
        if (session == null) flowOf(emptyList()) else dao.crews(session.userId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val messages: StateFlow<List<CachedMessage>> = combine(account, selectedCrew) { a, c -> a to c }
        .flatMapLatest { (session, crew) ->
            if (session == null || crew == null) flowOf(emptyList()) else dao.messages(session.userId, crew.id)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val outbox: StateFlow<List<OutgoingMessage>> = combine(account, selectedCrew) { a, c ->
        a to c
    }
        .flatMapLatest { (session, crew) ->
            if (session == null || crew == null) flowOf(emptyList()) else dao.outgoing(session.userId, crew.id)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        viewModelScope.launch {
            pendingDeletion.collect {
                if (it == null) return@collect
                busy.value = true
                error.value = null
                deleteStoredData(keepWork = true, stopSession = true)
                selectedCrew.value = null
                recoveryCode.value = null
                olderAvailable.value = false
                connected.value = false
                // The vault is kept while GPS recording runs. A failed clear leaves the request
                // stored for a retry on the next launch.
                if (!GpsRecordingService.isRunning && !services.vault.clear()) {
                    error.value = "계정 삭제 요청을 기기에 저장했어요. 앱을 다시 실행하면 다시 시도해요."
                }
                busy.value = false
            }
        }
        viewModelScope.launch {
            services.readInvalidations.collect { change ->
                val session = account.value ?: return@collect
                // A null crewId invalidates every crew of this user, not only the selected one.
                if (change.userId == session.userId && (change.crewId == null ||
                        change.crewId == selectedCrew.value?.id)
                ) {
                    // The cursor is cleared so moderation reloads from the first page.
                    reportCursor = null
                    refreshModeration(session)
                }
            }
        }
        viewModelScope.launch {
            // These resets run inside map, before distinctUntilChanged, so they happen on every
            // non-null emission. The refresh below runs only when the session actually changes. A
            // null session skips the resets.
            val changes = account.map { session ->
                val current = session ?: return@map null
                cacheRevision.incrementAndGet()
                selectedCrew.value = null
                recoveryCode.value = null
                connected.value = false
                olderAvailable.value = false
                members.value = emptyList()
                inviteCode.value = null
                reportCursor = null
                blockedUsers.value = emptyList()
                canModerate.value = false
                moderationReports.value = emptyList()
                moderationState.value = "open"
                moreReports.value = false
                current
            }.distinctUntilChanged()
            changes.collect {
                if (it == null) return@collect
                services.refreshBlocks()
                refresh()
                services.reconcileExports()
                services.syncNow()
            }
        }
        viewModelScope.launch {
            try {
                services.ready.await()
                ready.value = true
                if (account.value != null) refresh()
            } catch (e: Exception) {
                error.value = "기록 저장소를 열 수 없어요. 앱을 다시 실행해 주세요."
            }
        }
    }

    internal suspend fun deleteStoredData(keepWork: Boolean, stopSession: Boolean) {
        if (stopSession) {
            // The revision is bumped before syncing, so loads already in flight fail their cache
            // check and cannot write into the store being wiped.
            cacheRevision.incrementAndGet()
            // A failed or timed-out sync does not stop the local deletion below.
            runCatching {
                // keepWork gives pending uploads up to 30 s to finish; otherwise sync is drained
                // and stopped.
                if (keepWork) services.syncNow(deadline = System.currentTimeMillis() + 30_000)
                else services.drainAndStopSync()
            }
        }
        dao.deleteAll()
        services.clearWorkspace()
    }

    // True only while the same session and cache revision are active and no pending deletion blocks the user.
    private fun cacheIsCurrent(session: AccountSession): () -> Boolean {
        // The revision is read now, so any later increment (account change or a stopped session)
        // makes the returned check false for work started earlier.
        val revision = cacheRevision.get()
        return {
            account.value == session && cacheRevision.get() == revision &&
                !services.deletions.blocks(session.userId)
        }
    }

    /**
     * A call made while busy is dropped, not queued. The flag is checked before launching, so only
     * one task body runs at a time from this entry point.
     */
    private fun task(block: suspend () -> Unit) {
        if (busy.value) return
        viewModelScope.launch {
            busy.value = true
            error.value = null
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                error.value = if (failure is ServiceFailure) failure.message else "연결을 확인한 후 다시 시도해 주세요."
            } finally {
                busy.value = false
            }
        }
    }

}
