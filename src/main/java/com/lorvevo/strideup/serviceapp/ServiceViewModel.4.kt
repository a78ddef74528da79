package com.lorvevo.strideup.serviceapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ServiceViewModel(application: Application) : AndroidViewModel(application) {
    private val services = ActivityServices
    private val dao = services.store.dao()

    val ready = MutableStateFlow(false)
    private val selectedCrew = MutableStateFlow<CachedCrew?>(null)
    private val unreadCounts = MutableStateFlow<Map<String, Int>>(emptyMap())

    private val crewRefreshMutex = Mutex()

    private suspend fun refreshCrews(
        session: AccountSession,
        isCurrent: () -> Boolean = cacheIsCurrent(session)
    ) {
        // Refreshes run one at a time. Each checks that its session is still current before
        // fetching, after fetching and after caching, so an outdated response never overwrites
        // newer state.
        crewRefreshMutex.withLock {
            if (!isCurrent()) return
            val input = services.api.call("GET", "/crews", account = session).getJSONArray("crews")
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
            // Detach only when the open crew is missing from the fresh list; otherwise detach
            // stays null.
            val detach = if (selected != null && crews.none { it.id == selected.id }) {
                detachCrew()
            } else null
            try {
                dao.cacheCrewsIfCurrent(session.userId, crews, isCurrent)
            } finally {
                // Released even if caching throws.
                detach?.cancel()
            }
            if (!isCurrent()) return

            unreadCounts.value = buildMap {
                for (i in 0 until input.length()) {
                    val item = input.getJSONObject(i)
                    // Crews without an unread count get no entry rather than zero.
                    if (!item.isNull("unreadCount")) {
                        put(item.getString("id"), item.getInt("unreadCount"))
                    }
                }
            }
            // Re-read after caching: the open crew is swapped for its fresh copy, or closed if it
            // left the list.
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

    fun createCrew(name: String, description: String) = task {
        val created = services.api.call(
            "POST",
            "/crews",
            JSONObject().put("name", name).put("description", description)
        )
        inviteCode.value = created.getString("inviteCode")
        refreshData()
    }

    fun openNotification(data: Map<String, String>) = task {
        val session = account.value
        if (session == null || pendingDeletion.value != null) {
            notice.value = "현재 계정으로 알림을 확인할 수 없어요."
            return@task
        }
        CrewPush.ready.await()
        val crewId = CrewPush.acceptedCrew(data) ?: run {
            notice.value = "이전 알림이에요. 크루 목록에서 새 대화를 확인해 주세요."
            return@task
        }
        // Captured before the request so that a session change during the call is detected
        // afterwards.
        val current = cacheIsCurrent(session)
        val input = services.api.call("GET", "/crews", account = session).getJSONArray("crews")
        // Both the session and the accepted crew are checked again after the request, since either
        // may change while it runs. A stale result is dropped without a notice.
        if (!current() || CrewPush.acceptedCrew(data) != crewId) return@task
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
        services.api.call("POST", "/crews/join", JSONObject().put("inviteCode", code.trim()))
        refreshData()
    }

}
