package com.lorvevo.strideup.serviceapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class ServiceViewModel(application: Application): AndroidViewModel(application) {
  private val services = ActivityServices
  private val dao = services.store.dao()

  val account = services.vault.session
  val notice = MutableStateFlow("")
  val selectedCrew = MutableStateFlow<CachedCrew?>(null)
  private val members = MutableStateFlow<List<CrewMember>>(emptyList())
  private val blockedUsers = MutableStateFlow<List<BlockedUser>>(emptyList())
  private val cacheRevision = AtomicLong()

  private suspend fun fetchMembers(crewId: String, session: AccountSession) {
    val data = services.api.call("GET","/crews/$crewId/members",null,session)
    val items = data.getJSONArray("members")
    // An empty array publishes an empty list. A missing field throws, and nothing is published.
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
    refreshCrews(session)
    fetchMembers(crewId,session)
  }

  fun manageCrew(crewId: String, action: String, userId: String? = null) = task {
    val session = account.value ?: return@task
    // Actions only apply to the crew currently open; any other crew ID is ignored.
    if (selectedCrew.value?.id!=crewId) return@task
    // "transfer" and "remove" need userId, and a null one throws before any request. An unknown
    // action sends nothing and shows no notice.
    when (action) {
      "transfer" -> services.api.call("POST","/crews/$crewId/owner",JSONObject().put("userId",requireNotNull(userId)),session)
      "remove" -> services.api.call("DELETE","/crews/$crewId/members/${requireNotNull(userId)}",null,session)
      "leave" -> services.api.call("DELETE","/crews/$crewId/members/${session.userId}",null,session)
      "delete" -> services.api.call("DELETE","/crews/$crewId",null,session)
      else -> return@task
    }
    // The request suspends, so the user may have signed out or switched accounts meanwhile; if so,
    // no local state is touched.
    if (account.value!=session) return@task
    inviteCode.value=null
    // After leaving or deleting, the crew no longer belongs to this user, so the selection is
    // dropped and its stored messages are cleared.
    if (action=="leave" || action=="delete") {
      cacheRevision.incrementAndGet()
      openCrew(null)
      dao.clearMessages(session.userId,crewId)
    }
    refreshCrews(session)
    // refreshCrews suspends, so the selection is checked again before refetching members.
    if (selectedCrew.value?.id==crewId) fetchMembers(crewId,session)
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
    val value = (0..<items.length()).map { BlockedUser(items.getJSONObject(it).getString("id"),items.getJSONObject(it).getString("handle"),items.getJSONObject(it).getString("displayName")) }
    if (account.value==session) blockedUsers.value=value
  }
  fun refreshBlocks() = task {
    val session = account.value ?: return@task
    fetchBlocks(session)
  }

}
