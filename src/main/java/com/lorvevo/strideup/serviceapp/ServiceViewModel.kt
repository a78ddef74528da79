/*
 * Exposes account, run, crew chat, moderation and blocking state to the UI as StateFlows, and
 * turns user actions into server calls and local cache writes. Each newly emitted signed-in
 * account resets the per-account state, bumps cacheRevision and starts a block fetch, refresh and
 * sync. Most actions run through task, which allows one at a time, toggles busy and turns failures
 * into error. Async work checks a cacheIsCurrent closure (session plus revision) or chatGeneration
 * (one value per opened crew) before it publishes or writes, so results from an earlier account or
 * crew are dropped. Opening a crew starts a reconnecting loop that loads members and history and
 * then follows the live stream.
 */
package com.lorvevo.strideup.serviceapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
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
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

/**
 * The opt-in is needed for flatMapLatest, which the derived flows below use to switch their source
 * whenever the account or selected crew changes.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ServiceViewModel(application: Application) : AndroidViewModel(application) {
    internal val services = ActivityServices
    internal val dao = services.store.dao()

    val account = services.vault.session
    val pendingDeletion = services.deletions.pending
    val deletionIssue = services.deletions.issue
    /**
     * Its blocksAccountChange flag is checked before login, logout and account deletion, which
     * then fail with a message instead of running.
     */
    val recording = GpsRecordingService.state
    val ready = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    val notice = MutableStateFlow<String?>(null)
    val busy = MutableStateFlow(false)
    /**
     * Starts from the stored value, is cleared on every account reset below, and is set again only
     * from an authenticate response.
     */
    val recoveryCode = MutableStateFlow(services.vault.load()?.recoveryCode)
    val selectedCrew = MutableStateFlow<CachedCrew?>(null)
    val inviteCode = MutableStateFlow<String?>(null)
    val connected = MutableStateFlow(false)
    val olderAvailable = MutableStateFlow(false)
    val members = MutableStateFlow<List<CrewMember>>(emptyList())
    val blockedUsers = MutableStateFlow<List<BlockedUser>>(emptyList())
    val canModerate = MutableStateFlow(false)
    val moderationReports = MutableStateFlow<List<ModerationReport>>(emptyList())
    /**
     * Holds the state filter of the last successful report fetch; paging and post-resolve reloads
     * reuse it.
     */
    val moderationState = MutableStateFlow("open")
    val moreReports = MutableStateFlow(false)
    val unreadCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    /**
     * Read counts keyed by message id, merged from history refreshes and receipt queries.
     */
    val readCounts = MutableStateFlow<Map<Long, Int>>(emptyMap())
    /**
     * Bumped whenever ownership of the local cache changes (account switch, stopped session,
     * leaving or deleting a crew, blocking); closures from cacheIsCurrent compare against the
     * value they captured.
     */
    internal val cacheRevision = AtomicLong()
    /**
     * Paging cursor from the last report page, holding beforeAt and beforeId; null means no
     * further page.
     */
    internal var reportCursor: JSONObject? = null
    /**
     * The last proof passed to markVisibleRead; used to skip repeats and checked again by the
     * delayed read job.
     */
    internal var visibleReadProof: ReadProof? = null
    private var chatForeground = false
    @Volatile
    internal var chatGeneration = 0L
    /**
     * Synchronizer of the currently open crew; fetchMessages compares its identity after a refresh
     * to notice a crew switch.
     */
    private var chatHistory: ChatHistorySynchronizer? = null
    private var connectionJob: Job? = null
    private var readJob: Job? = null
    /**
     * Serialises refreshCrews so two fetches cannot interleave their caching and selection
     * updates.
     */
    private val crewRefreshMutex = Mutex()

    /**
     * Signed-out users observe runs stored under the "guest" owner id; WhileSubscribed keeps the
     * query alive for 5 seconds after the last collector leaves.
     */
    val runs: StateFlow<List<TrackedRun>> = account.flatMapLatest { session ->
        dao.observeRuns(session?.userId ?: "guest")
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val crews: StateFlow<List<CachedCrew>> = account.flatMapLatest { session ->
        if (session == null) flowOf(emptyList()) else dao.crews(session.userId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Any change to account or crew cancels the previous query through flatMapLatest, so messages
     * of an old crew are never emitted for a new one.
     */
    val messages: StateFlow<List<CachedMessage>> = combine(account, selectedCrew) { a, c -> a to c }
        .flatMapLatest { (session, crew) ->
            if (session == null || crew == null) flowOf(emptyList()) else dao.messages(session.userId, crew.id)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Keyed the same way as messages: the pending outbox of the signed-in owner for the selected
     * crew, empty otherwise.
     */
    val outbox: StateFlow<List<OutgoingMessage>> = combine(account, selectedCrew) { a, c ->
        a to c
    }
        .flatMapLatest { (session, crew) ->
            if (session == null || crew == null) flowOf(emptyList()) else dao.observeOutbox(session.userId, crew.id)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        // Nothing local is wiped while a deletion waits for the server: the open crew is closed,
        // and the coordinator removes the account's data once the server confirms.
        viewModelScope.launch { pendingDeletion.collect(DeletionCollector(this@ServiceViewModel)) }
        viewModelScope.launch { services.readInvalidations.collect(ReadInvalidationCollector(this@ServiceViewModel)) }
        viewModelScope.launch {
            // The reset runs inside map, so it happens for every non-null emission before
            // distinctUntilChanged filters; a null session leaves this state untouched.
            val changes = account.map { session ->
                val current = session ?: return@map null
                // Invalidates every cacheIsCurrent closure made for the previous session, so its
                // in-flight downloads cannot write into the new account's cache.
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
                // A failed block fetch is ignored so the refresh still runs; cancellation is
                // rethrown so the coroutine can stop.
                try { fetchBlocks(it) } catch (e: CancellationException) { throw e } catch (_: Exception) { }
                // refresh is a task, so it is dropped while another task holds busy, as during
                // authenticate, which calls refreshData itself.
                refresh()
                services.reconcileExports()
                services.syncNow()
            }
        }
        // Waits for the service store; ready is published only on success, and a failure shows the
        // storage message instead.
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

    /**
     * With stopSession the revision is bumped first so running refreshes stop writing; keepWork
     * then syncs with a deadline of now plus 30,000 ms, otherwise sync is drained and stopped.
     * Sync failures are swallowed by runCatching, so the data and workspace deletion always
     * follows.
     */
    internal suspend fun deleteStoredData(keepWork: Boolean, stopSession: Boolean) {
        if (stopSession) {
            cacheRevision.incrementAndGet()
            runCatching {
                if (keepWork) services.syncNow(deadline = System.currentTimeMillis() + 30_000)
                else services.drainAndStopSync()
            }
        }
        dao.deleteAll()
        services.clearWorkspace()
    }

    // True only while the same session and cache revision are active and no pending deletion blocks the user.
    private fun cacheIsCurrent(session: AccountSession): () -> Boolean {
        // The revision is read when the closure is made: one created at revision 3 returns false
        // once a logout and login have moved it to 4, even if the same session comes back.
        val revision = cacheRevision.get()
        return {
            account.value == session && cacheRevision.get() == revision &&
                !services.deletions.blocks(session.userId)
        }
    }

    /**
     * Calls made while busy is true are dropped, not queued; each accepted task clears the
     * previous error before running.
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
                // A ServiceFailure shows its own message; any other exception shows the generic
                // connection message. Cancellation is rethrown above so it is never reported as an
                // error.
                error.value = if (failure is ServiceFailure) failure.message else "연결을 확인한 후 다시 시도해 주세요."
            } finally {
                busy.value = false
            }
        }
    }

    /**
     * Passing a recovery code selects recovery even if a display name is also given; a display
     * name alone selects registration, otherwise login.
     */
    fun authenticate(
        handle: String,
        password: String,
        displayName: String?,
        code: String?
    ) = task {
        if (recording.value.blocksAccountChange) {
            throw IllegalStateException("러닝 준비가 끝난 뒤 기록을 먼저 저장해 주세요.")
        }
        // The flag stays set for the whole exchange and is cleared in finally, also when the call
        // or save throws.
        services.accountChangeStarting = true
        try {
            val path = when {
                code != null -> "/auth/recover"
                displayName != null -> "/auth/register"
                else -> "/auth/login"
            }
            val body = JSONObject()
                .put("handle", handle.trim())
                .put("password", password)
            displayName?.let { body.put("displayName", it.trim()) }
            code?.let { body.put("recoveryCode", it.trim()) }
            val response = services.api.call("POST", path, body, null)
            services.vault.save(response)
            // optString gives an empty string when the key is missing, and ifEmpty turns that into
            // null so no empty code is shown.
            recoveryCode.value = response.optString("recoveryCode").ifEmpty { null }
            services.scheduleSync(getApplication())
            // Called directly because refresh() would be dropped while this task holds busy.
            refreshData()
        } finally {
            services.accountChangeStarting = false
        }
    }

    fun logout() = task {
        if (recording.value.blocksAccountChange) {
            throw IllegalStateException("러닝 준비가 끝난 뒤 기록을 먼저 저장해 주세요.")
        }
        val value = account.value ?: return@task
        services.accountChangeStarting = true
        try {
            // The server logout comes first; if it throws, the task reports the error and the
            // local session is kept.
            services.api.call("POST", "/auth/logout", session = value)
            connectionJob?.cancel()
            selectedCrew.value = null
            services.vault.clear()
        } finally {
            services.accountChangeStarting = false
        }
    }

    /**
     * Also blocked during recording; without a signed-in account nothing is sent.
     */
    fun deleteAccount(password: String) = task {
        if (recording.value.blocksAccountChange) {
            throw IllegalStateException("러닝 준비가 끝난 뒤 기록을 먼저 저장해 주세요.")
        }
        val value = account.value ?: return@task
        services.accountDeletionStarting = true
        try {
            services.deletions.request(value, password)
            notice.value = "계정과 이 기기의 기록을 삭제했어요."
        } finally {
            services.accountDeletionStarting = false
            // Runs even when the request threw, so a deletion still marked pending always gets a
            // sync scheduled.
            if (pendingDeletion.value != null) {
                services.scheduleSync(getApplication())
            }
        }
    }

    fun resumeDeletion() = task {
        // The notice appears only when resume reports that it finished.
        if (services.deletions.resume()) {
            notice.value = "계정과 이 기기의 기록 정리를 마쳤어요."
        }
    }

    fun retryDeletion(password: String) = task {
        if (recording.value.blocksAccountChange) {
            throw IllegalStateException("러닝 준비가 끝난 뒤 기록을 먼저 저장해 주세요.")
        }
        services.accountDeletionStarting = true
        try {
            services.deletions.retry(password)
        } finally {
            services.accountDeletionStarting = false
        }
        // Reached only if retry did not throw, so the notice never follows a failed retry.
        notice.value = "계정과 이 기기의 기록 정리를 마쳤어요."
    }

    fun refresh() = task {
        refreshData()
    }

    /**
     * Steps run in order (crews, moderation access, run pages), and current() is checked after
     * each network call, so an account switch midway stops the rest without writing.
     */
    private suspend fun refreshData() {
        val session = account.value ?: return
        val current = cacheIsCurrent(session)
        refreshCrews(session, current)
        if (!current()) return
        val access = services.api.call("GET", "/moderation/access", session = session)
        if (!current()) return
        canModerate.value = access.getBoolean("canModerate")
        // Losing moderator access also drops any reports already on screen.
        if (!canModerate.value) moderationReports.value = emptyList()
        var cursor: String? = null
        // Page through the remote runs and download any that are not cached locally yet.
        do {
            // Pages hold up to 100 runs; the first request has no cursor, later ones add
            // "&cursor=" plus the value from the previous page.
            val page = services.api.call("GET", "/runs?limit=100${cursor?.let { "&cursor=$it" }.orEmpty()}", session = session)
            if (!current()) return
            val remoteRuns = page.getJSONArray("runs")
            for (index in 0 until remoteRuns.length()) {
                val run = remoteRuns.getJSONObject(index)
                // Only runs missing from the local store are downloaded; runs already stored are
                // not overwritten.
                if (dao.run(run.getString("id")) == null) {
                    val detail = services.api.call("GET", "/runs/${run.getString("id")}", session = session)
                        .getJSONObject("run")
                    // A mismatched id throws, which aborts the refresh and shows the generic
                    // error.
                    require(detail.getString("id") == run.getString("id")) { "Run response mismatch" }
                    // Durations are converted from seconds, e.g. activeSeconds 1800 becomes
                    // 1,800,000 ms; the save is guarded by current so it is skipped after a
                    // switch.
                    dao.saveDownloadedRunIfCurrent(TrackedRun(
                        id = detail.getString("id"),
                        ownerId = session.userId,
                        startedAt = detail.getLong("startedAt"),
                        endedAt = detail.getLong("endedAt"),
                        activeMillis = detail.getLong("activeSeconds") * 1_000L,
                        steps = detail.getInt("steps"),
                        distanceMeters = detail.getDouble("distanceMeters"),
                        trackJson = detail.getJSONArray("track").toString(),
                        status = "complete",
                        quality = detail.getString("quality"),
                        syncStatus = "synced",
                    ), current)
                }
            }
            // A missing or blank cursor, or the literal text "null", ends the paging.
            cursor = page.optString("nextCursor").takeIf { it.isNotBlank() && it != "null" }
        } while (cursor != null && current())
        services.scheduleSync(getApplication())
    }

    /**
     * Not a task: it runs even while busy, never touches busy or error, and ignores failures
     * except cancellation.
     */
    suspend fun refreshCrewCounts() {
        val session = account.value ?: return
        try {
            refreshCrews(session)
            services.scheduleSync(getApplication())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Best effort: failures are ignored.
        }
    }

    /**
     * The default closure is built when the call starts, so it compares against the revision of
     * that moment.
     */
    internal suspend fun refreshCrews(
        session: AccountSession,
        isCurrent: () -> Boolean = cacheIsCurrent(session)
    ) {
        crewRefreshMutex.withLock {
            if (!isCurrent()) return
            val input = services.api.call("GET", "/crews", session = session).getJSONArray("crews")
            val crews = buildList {
                for (i in 0 until input.length()) {
                    val item = input.getJSONObject(i)
                    add(
                        CachedCrew(
                            session.userId,
                            item.getString("id"), item.getString("name"),
                            item.getString("description"), item.getString("role")
                        )
                    )
                }
            }
            if (!isCurrent()) return
            // Detach the open crew while caching if it is no longer in the list.
            val selected = selectedCrew.value
            // detachCrew clears the chat state at once but hands back the connection job; that job
            // is cancelled in finally, so it ends whether caching succeeds or throws.
            val detach = if (selected != null && crews.none { it.id == selected.id }) {
                detachCrew()
            } else null
            try {
                dao.cacheCrewsIfCurrent(session.userId, crews, isCurrent)
            } finally {
                detach?.cancel()
            }
            if (!isCurrent()) return

            // Unread counts come from the same response; crews whose count is null are left out of
            // the map.
            unreadCounts.value = buildMap {
                for (i in 0 until input.length()) {
                    val item = input.getJSONObject(i)
                    if (!item.isNull("unreadCount")) {
                        put(item.getString("id"), item.getInt("unreadCount"))
                    }
                }
            }
            // After a detach the selection is already null and this is skipped; otherwise the open
            // crew is swapped for its fresh copy, or closed if it vanished.
            val current = selectedCrew.value
            if (current != null) {
                val replacement = crews.firstOrNull { it.id == current.id }
                if (replacement == null) {
                    openCrew(null)
                } else {
                    selectedCrew.value = replacement
                }
            }
        }
    }

    /**
     * The invite code of the new crew is shown before the full refresh loads it into the list.
     */
    fun createCrew(name: String, description: String) = task {
        val session = account.value ?: return@task
        val created = services.api.call(
            "POST",
            "/crews",
            JSONObject().put("name", name).put("description", description),
            session,
        )
        inviteCode.value = created.getString("inviteCode")
        refreshData()
    }

    fun openNotification(data: Map<String, String>) = task {
        val session = account.value
        // Notifications are not opened without an account or while an account deletion is pending.
        if (session == null || pendingDeletion.value != null) {
            notice.value = "현재 계정으로 알림을 확인할 수 없어요."
            return@task
        }
        // Waits until push handling is ready, then asks it which crew the notification belongs to;
        // null means the notification is stale.
        CrewPush.ready.await()
        val crewId = CrewPush.acceptedCrew(data) ?: run {
            notice.value = "이전 알림이에요. 크루 목록에서 새 대화를 확인해 주세요."
            return@task
        }
        val current = cacheIsCurrent(session)
        val input = services.api.call("GET", "/crews", session = session).getJSONArray("crews")
        // The acceptance check is repeated after the network call; if it changed or the cache
        // moved on, the task ends silently.
        if (!current() || CrewPush.acceptedCrew(data) != crewId) return@task
        // The crew is built from the fresh server list, so a notification for a crew the user has
        // left shows a notice instead of opening.
        val crew = (0 until input.length()).map { input.getJSONObject(it) }
            .firstOrNull { it.getString("id") == crewId }?.let {
                CachedCrew(
                    session.userId,
                    crewId,
                    it.getString("name"),
                    it.getString("description"),
                    it.getString("role")
                )
            }
        if (crew == null) {
            notice.value = "지금 참여 중인 크루의 알림이 아니에요."
            return@task
        }
        openCrew(crew)
    }

    fun joinCrew(code: String) = task {
        val session = account.value ?: return@task
        services.api.call("POST", "/crews/join", JSONObject().put("inviteCode", code.trim()), session)
        refreshData()
    }

    /**
     * Does nothing without a selected crew; the new code replaces the one shown.
     */
    fun rotateInvite() = task { val session = account.value ?: return@task; selectedCrew.value?.let { inviteCode.value = services.api.call("POST", "/crews/${it.id}/invite", null, session).getString("inviteCode") } }
    /**
     * Bumping chatGeneration stops the old crew's loop and callbacks; the read job is cancelled at
     * once, while the connection job is returned uncancelled so the caller decides when to cancel
     * it.
     */
    private fun detachCrew(): Job? {
        chatGeneration += 1; chatHistory = null; val previous = connectionJob; connectionJob = null; readJob?.cancel(); visibleReadProof = null; readCounts.value = emptyMap()
        connected.value = false; selectedCrew.value = null; members.value = emptyList(); olderAvailable.value = false
        return previous
    }
    fun openCrew(crew: CachedCrew?) {
        // The generation is captured after detachCrew's increment, so it names this opening only.
        // The selection is set before the session check.
        detachCrew()?.cancel(); val generation = chatGeneration; selectedCrew.value = crew
        val session = account.value ?: return
        if (crew == null) return
        // While a deletion blocks this user, no crew can stay open.
        if (services.deletions.blocks(session.userId)) { selectedCrew.value = null; return }
        // The synchronizer writes only while this opening, session and crew are still current and
        // no deletion blocks the user.
        val history = ChatHistorySynchronizer(services.store, session.userId, crew.id, isCurrent = { chatGeneration == generation && account.value == session && selectedCrew.value?.id == crew.id && !services.deletions.blocks(session.userId) }, get = { path -> services.api.call("GET", path, session = session) })
        chatHistory = history
        connectionJob = viewModelScope.launch {
            // The retry delay starts at 1,000 ms and doubles after each pass up to 30,000 ms: 1,
            // 2, 4, 8, 16, 30, 30 seconds. It is held in a LongRef shared with the collector.
            val backoff = Ref.LongRef().apply { element = 1000 }
            // The loop ends when the job is cancelled, the account changes or another crew is
            // opened.
            while (isActive && account.value == session && chatGeneration == generation) {
                try {
                    fetchMembers(crew.id, session)
                    if (chatGeneration != generation) return@launch
                    fetchMessages(crew, session)
                    // Signals that arrive while one is handled are OR-ed together and handled at once.
                    val pending = PendingChatSignals()
                    val collector = OpenCrewCollector(this@ServiceViewModel, generation, backoff, session, crew)
                    // add runs upstream of conflate, so signals that conflate drops are already
                    // recorded in pending, and each emit receives everything gathered since the
                    // last drain.
                    services.api.live(crew.id, session).onEach { pending.add(it) }.conflate()
                        .collect { collector.emit(pending.drain()) }
                } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
                    val serviceFailure = exception as? ServiceFailure
                    // Failures from a superseded opening end the loop without touching the state
                    // of the current one.
                    if (chatGeneration != generation || account.value != session || selectedCrew.value?.id != crew.id) return@launch
                    if (serviceFailure != null && serviceFailure.endsChatAccess()) {
                        error.value = serviceFailure.message; val previous = detachCrew()
                        // The detached job is this coroutine, so it is cancelled only after the messages are cleared.
                        try { if (serviceFailure.status != 401) dao.clearMessages(session.userId, crew.id) } finally { previous?.cancel() }
                        return@launch
                    }
                } finally {
                    // Only the current opening resets connected, so a newer crew's status is not
                    // overwritten.
                    if (chatGeneration == generation) connected.value = false
                }
                // Reached after a failure and also when the live stream ends normally, so the loop
                // reconnects after the delay.
                delay(backoff.element); backoff.element = (backoff.element * 2).coerceAtMost(30_000)
            }
        }
    }

  internal suspend fun fetchMembers(crewId: String, session: AccountSession) {
    val data = services.api.call("GET","/crews/$crewId/members",null,session)
    val items = data.getJSONArray("members")
    // Every member needs all four fields; a missing one throws and the caller's error handling
    // takes over.
    val value = (0..<items.length()).map {
      val item = items.getJSONObject(it)
      CrewMember(item.getString("id"),item.getString("handle"),item.getString("displayName"),item.getString("role"))
    }
    // Only publish if the session and the selected crew haven't changed meanwhile.
    if (account.value==session && selectedCrew.value?.id==crewId) members.value=value
  }

  fun refreshMembers() = task {
    val session = account.value ?: return@task
    val crewId = selectedCrew.value?.id ?: return@task
    // Crews are refreshed first; if that closes the crew, fetchMembers drops its result.
    refreshCrews(session)
    fetchMembers(crewId,session)
  }

  fun manageCrew(crewId: String, action: String, userId: String? = null) = task {
    val session = account.value ?: return@task
    // Acts only on the crew that is open; an unknown action returns without any request.
    if (selectedCrew.value?.id!=crewId) return@task
    when (action) {
      "transfer" -> services.api.call("POST","/crews/$crewId/owner",JSONObject().put("userId",requireNotNull(userId)),session)
      "remove" -> services.api.call("DELETE","/crews/$crewId/members/${requireNotNull(userId)}",null,session)
      "leave" -> services.api.call("DELETE","/crews/$crewId/members/${session.userId}",null,session)
      "delete" -> services.api.call("DELETE","/crews/$crewId",null,session)
      else -> return@task
    }
    if (account.value!=session) return@task
    inviteCode.value=null
    // Leaving or deleting a crew invalidates cache closures, closes the chat and removes that
    // crew's cached messages.
    if (action=="leave" || action=="delete") {
      cacheRevision.incrementAndGet()
      openCrew(null)
      dao.clearMessages(session.userId,crewId)
    }
    refreshCrews(session)
    if (selectedCrew.value?.id==crewId) fetchMembers(crewId,session)
    // Every action not matched above, which here can only be delete, gets the deletion notice.
    notice.value=when(action){
      "transfer" -> "운영자를 변경했어요."
      "leave" -> "크루에서 탈퇴했어요."
      "remove" -> "멤버를 내보냈어요. 이전 초대 코드는 만료됐어요."
      else -> "크루를 삭제했어요."
    }
  }

  private suspend fun fetchBlocks(session: AccountSession) {
    val data = services.api.call("GET","/blocks",null,session)
    val items = data.getJSONArray("users")
    // A missing field in any entry throws and leaves the previous list in place.
    val value = (0..<items.length()).map { BlockedUser(items.getJSONObject(it).getString("id"),items.getJSONObject(it).getString("handle"),items.getJSONObject(it).getString("displayName")) }
    if (account.value==session) blockedUsers.value=value
  }
  fun refreshBlocks() = task {
    val session = account.value ?: return@task
    fetchBlocks(session)
  }

    private suspend fun fetchReports(a: AccountSession, state: String, append: Boolean = false) {
        try {
            // A fresh fetch ignores the cursor; appending adds, e.g., "&beforeAt=500&beforeId=r9"
            // from the last page.
            val cursor = reportCursor?.takeIf { append }
            val after = cursor?.let {
                "&beforeAt=${it.getLong("beforeAt")}&beforeId=${it.getString("beforeId")}"
            }.orEmpty()
            val body = services.api.call("GET", "/moderation/reports?state=$state&limit=30$after", session = a)
            val rows = body.getJSONArray("reports")
            val incoming = (0 until rows.length()).map { index ->
                val report = rows.getJSONObject(index)
                val message = report.getJSONObject("message")
                ModerationReport(
                    report.getString("id"),
                    report.getString("reason"),
                    report.getLong("createdAt"),
                    report.getJSONObject("crew").getString("name"),
                    message.getString("body"),
                    message.optJSONObject("sender")?.getString("displayName") ?: "탈퇴한 사용자",
                    !message.isNull("deletedAt"),
                    !report.isNull("resolvedAt"),
                    report.optJSONObject("resolution")?.getString("decision").orEmpty()
                )
            }
            if (account.value != a) return
            moderationState.value = state
            // distinctBy keeps the first occurrence, so reports repeated across appended pages are
            // kept only once.
            moderationReports.value = (
                if (append) moderationReports.value + incoming else incoming
                ).distinctBy { it.id }
            reportCursor = body.optJSONObject("nextCursor")
            moreReports.value = reportCursor != null
        } catch (failure: ServiceFailure) {
            // A 401 or 403 removes moderator access from the UI; the failure is still rethrown so
            // the task shows it.
            if (failure.status == 401 || failure.status == 403) {
                canModerate.value = false
                moderationReports.value = emptyList()
                moreReports.value = false
                reportCursor = null
            }
            throw failure
        }
    }

    /**
     * The default is read at call time, so a plain refresh keeps the current filter.
     */
    fun refreshReports(state: String = moderationState.value) = task {
        fetchReports(account.value ?: return@task, state)
    }

    fun loadMoreReports() = task {
        val a = account.value ?: return@task
        if (reportCursor != null) fetchReports(a, moderationState.value, true)
    }

    /**
     * The call body carries the given clientId, decision, reason and password; onDone runs only
     * after success and while the account is unchanged.
     */
    fun resolveReport(
        reportId: String,
        clientId: String,
        decision: String,
        reason: String,
        password: String,
        onDone: () -> Unit
    ) = task {
        val a = account.value ?: return@task
        try {
            services.api.call(
                "POST",
                "/moderation/reports/$reportId/resolve",
                JSONObject()
                    .put("clientId", clientId)
                    .put("decision", decision)
                    .put("reason", reason)
                    .put("password", password),
                a
            )
        } catch (failure: ServiceFailure) {
            // Only this error code revokes moderator access; other failures leave the reports on
            // screen.
            if (failure.code == "MODERATOR_REQUIRED") {
                canModerate.value = false
                moderationReports.value = emptyList()
            }
            throw failure
        }
        if (account.value != a) return@task
        onDone()
        notice.value = "신고 처리를 기록했어요."
        // Reloads the first page of the current filter, dropping any appended pages.
        fetchReports(a, moderationState.value)
    }

    fun unblock(userId: String) = task {
        val a = account.value ?: return@task
        services.api.call("DELETE", "/blocks/$userId", session = a)
        if (account.value != a) return@task
        fetchBlocks(a)
        notice.value = "차단을 해제했어요. 이 사용자의 메시지가 다시 표시됩니다."
    }

    /**
     * Only whether before is set is passed to the synchronizer, not its value; without an open
     * crew nothing happens.
     */
    internal suspend fun fetchMessages(c: CachedCrew, a: AccountSession, before: Long? = null, deltaOnly: Boolean = false) {
        val synchronizer = chatHistory ?: return
        val refresh = synchronizer.refresh(before != null, deltaOnly)
        // The result is dropped if the crew was switched, reopened or signed out during the
        // refresh.
        if (chatHistory != synchronizer || account.value != a || selectedCrew.value?.id != c.id) return
        if (refresh.replaced) olderAvailable.value = refresh.window.hasOlder
        val visible = refresh.window.messages.mapTo(mutableSetOf()) { it.id }
        // A replaced window starts from empty counts; otherwise counts outside the window are kept
        // and the window's counts override. With {1:2, 5:1} and a window of ids 5 and 6 carrying
        // {5:3}, the result is {1:2, 5:3}.
        val current = if (refresh.replaced) emptyMap() else readCounts.value.filterKeys { it !in visible }
        readCounts.value = current + refresh.window.readCounts
        if (refresh.window.reset) notice.value =
            "서버 대화 범위가 달라져 현재 대화로 갱신했어요."
    }

    /**
     * Going to the background cancels a pending read mark and forgets the proof, so the same proof
     * is acted on again later.
     */
    fun setChatForeground(value: Boolean) { chatForeground = value; if (!value) { readJob?.cancel(); visibleReadProof = null } }

    fun markVisibleRead(crewId: String, proof: ReadProof?) {
        val session = account.value ?: return
        // Cache ownership and generation are captured now, so a later switch stops the delayed
        // write.
        val cacheOwner = cacheIsCurrent(session)
        val generation = chatGeneration
        if (!chatForeground || selectedCrew.value?.id != crewId) return
        // A repeated proof is ignored, as is a null proof that replaces a null proof.
        if (proof == visibleReadProof) return
        visibleReadProof = proof
        readJob?.cancel()
        // A null proof or one for another crew only cancels the pending mark.
        if (proof?.crewId == crewId) readJob =
            viewModelScope.launch {
                // Waits 500 ms; a newer call cancels this job, so only the last proof within that
                // time is saved.
                delay(500); if (!chatForeground ||
                    visibleReadProof != proof ||
                    account.value != session ||
                    selectedCrew.value?.id != crewId
                ) return@launch
                // The proof must match a loaded message, otherwise nothing is written.
                if (messages.value.none { it.readProof() == proof }) return@launch
                try {
                    dao.markReadIfCurrent(session.userId, proof) {
                        cacheOwner() && chatGeneration == generation &&
                            chatForeground &&
                            selectedCrew.value?.id == crewId
                    }
                    services.scheduleSync(getApplication())
                } catch (e: CancellationException) { throw e } catch (_: Exception) {
                    // Forgetting the proof lets the next identical call try the write again.
                    visibleReadProof = null
                    error.value = "읽음 위치를 저장하지 못했어요. 저장 공간을 확인해 주세요."
                }
            }
    }
    /**
     * The id of the first loaded message is the before value; with no messages nothing is loaded.
     */
    fun loadOlder() = task { val c = selectedCrew.value ?: return@task; val a = account.value ?: return@task; val first = messages.value.firstOrNull() ?: return@task; fetchMessages(c, a, first.id) }
    internal suspend fun refreshReadCounts(c: CachedCrew, a: AccountSession) {
        val generation = chatGeneration
        // Only the user's own undeleted messages are queried; for 250 of them, requests go out
        // with 100, 100 and 50 ids.
        val own = messages.value.filter { it.senderId == a.userId && !it.deleted }
        val collected = mutableMapOf<Long, Int>()
        own.map { it.id }.chunked(100).forEach { ids ->
            val result = services.api.call(
                "POST",
                "/crews/${c.id}/messages/receipts",
                JSONObject().put("ids", JSONArray(ids)),
                a
            )
            val rows = result.getJSONArray("receipts")
            require(rows.length() == ids.size)
            val returned = mutableSetOf<Long>()
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val id = row.getLong("id")
                // Each row must name a requested id, appear once and carry a count key; any breach
                // throws and discards all collected counts.
                require(id in ids && returned.add(id) && row.has("count"))
                // A null count is accepted but leaves that id without a count.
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
        // Old counts for every own message are dropped, so one whose count came back null loses
        // its previous value; counts of other messages are kept.
        val retained = readCounts.value.filterKeys { id -> own.none { it.id == id } }
        readCounts.value = retained + collected
    }

    fun send(text: String, onQueued: () -> Unit) {
        task {
            val crew = selectedCrew.value ?: return@task
            val session = account.value ?: return@task
            val body = text.trim()
            // Blank text and text over 4,000 characters after trimming are dropped silently,
            // without calling onQueued.
            if (body.isEmpty() || body.length > 4_000) return@task
            // The message goes to the local outbox with a new random clientId; sending is left to
            // the scheduled sync.
            dao.enqueue(
                OutgoingMessage(
                    clientId = UUID.randomUUID().toString(),
                    ownerId = session.userId,
                    crewId = crew.id,
                    body = body,
                    createdAt = System.currentTimeMillis(),
                ),
            )
            onQueued()
            services.scheduleSync(getApplication())
        }
    }

    fun retryMessage(message: OutgoingMessage) {
        task {
            // Sets the message back to pending with an empty detail, so the next sync picks it up
            // again.
            dao.messageState(message.clientId, message.ownerId, "pending", "")
            services.scheduleSync(getApplication())
        }
    }

    fun deleteMessage(message: CachedMessage) {
        task {
            val session = account.value ?: return@task
            // Only the sender can delete; other messages are ignored.
            if (message.senderId != session.userId) return@task
            // Captured before the network call, so a switch during the call blocks the local
            // write.
            val cacheIsCurrent = cacheIsCurrent(session)
            services.api.call("DELETE", "/crews/${message.crewId}/messages/${message.id}", session = session)
            // Writes a copy with an empty body marked deleted, merged into the cached window
            // without replacing it.
            dao.applyChatWindow(
                ownerId = session.userId,
                crewId = message.crewId,
                messages = listOf(message.copy(body = "", deleted = true)),
                replacing = false,
                isCurrent = cacheIsCurrent,
            )
        }
    }

    fun report(message: CachedMessage) {
        task {
            services.api.call(
                "POST",
                "/crews/${message.crewId}/messages/${message.id}/report",
                JSONObject().put("reason", "사용자가 부적절한 메시지로 신고했습니다."),
                account.value ?: return@task,
            )
            notice.value = "신고를 접수했어요."
        }
    }

    fun block(message: CachedMessage) {
        task {
            val session = account.value ?: return@task
            // Only cached messages owned by the current account can trigger a block.
            if (message.ownerId != session.userId) return@task
            services.api.call("PUT", "/blocks/${message.senderId}", session = session)
            if (account.value != session) return@task
            val openCrew = selectedCrew.value
            // After blocking, the revision bump and closed chat stop pending writes, all cached
            // messages of this owner are cleared, and the previous crew is reopened so its history
            // is fetched again.
            cacheRevision.incrementAndGet()
            openCrew(null)
            dao.clearAllMessages(message.ownerId)
            if (account.value == session) openCrew(openCrew)
        }
    }
}
