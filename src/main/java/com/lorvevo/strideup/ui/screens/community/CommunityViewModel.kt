/*
 * Exposes the community tab's state as StateFlows built from the crew and reward repositories, the
 * user prefs and the walk-session DAO. Most are collected eagerly in viewModelScope, so they hold
 * a value before any screen subscribes. The board, flash-run and single-post views are all filters
 * over the one repository posts flow, so a change there reaches every derived list. The comment
 * sheet runs on commentsPostId: openComments sets it, commentThreads switches to that post's
 * threads, and addComment only posts while it is set.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.data.local.WalkSessionDao
import com.lorvevo.strideup.data.prefs.UserPrefs
import com.lorvevo.strideup.data.repo.Crew
import com.lorvevo.strideup.data.repo.CrewRepository
import com.lorvevo.strideup.data.repo.RewardRepository
import com.lorvevo.strideup.domain.CommentThread
import com.lorvevo.strideup.domain.Faction
import com.lorvevo.strideup.domain.Post
import com.lorvevo.strideup.domain.PostCategory
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The community tab, the crew boards and the ranking, over the crew and reward repositories. */
class CommunityViewModel(
    private val crewRepository: CrewRepository,
    rewardRepository: RewardRepository,
    userPrefs: UserPrefs,
    walkSessionDao: WalkSessionDao,
) : ViewModel() {
    /**
     * Shares a flow as a StateFlow that starts collecting at once and lives as long as the
     * ViewModel, holding initial until the first emission.
     */
    private fun <T> Flow<T>.state(initial: T) = stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    /**
     * Used as the repository's own StateFlow, without re-sharing it here.
     */
    val crews: StateFlow<List<Crew>> = crewRepository.crews
    val joinedCrewIds: StateFlow<Set<String>> = crewRepository.joinedCrewIds.state(emptySet())
    val balance: StateFlow<Double> = rewardRepository.balance.state(0.0)
    val topSpeedKmh: StateFlow<Double> = userPrefs.topSpeed.state(0.0)
    val totalActiveSec: StateFlow<Long> = walkSessionDao.observeTotalActiveSec().state(0L)
    val factionKm: StateFlow<Map<Faction, Double>> = userPrefs.factionKm.state(emptyMap())

    /** The faction the user has run the most kilometres for; none before the first run. */
    val myFaction: StateFlow<Faction?> =
        userPrefs.factionKm.map { km -> km.filterValues { it > 0 }.maxByOrNull { it.value }?.key }.state(null)

    /**
     * Not shared: each call returns a new cold flow that filters every post by crewId on each
     * emission.
     */
    fun crewPosts(crewId: String): Flow<List<Post>> = crewRepository.posts.map { all -> all.filter { it.crewId == crewId } }

    fun toggleJoin(crewId: String) {
        viewModelScope.launch {
            // Decides from joinedCrewIds' value when the coroutine runs: a member leaves, a
            // non-member joins.
            if (crewId in joinedCrewIds.value) crewRepository.leave(crewId) else crewRepository.join(crewId)
        }
    }

    /** The board's category filter; null shows every category. */
    private val category = MutableStateFlow<PostCategory?>(null)
    /**
     * Read-only view of the filter, so only selectCategory changes it.
     */
    val selectedCategory: StateFlow<PostCategory?> = category.asStateFlow()

    fun selectCategory(category: PostCategory?) {
        this.category.value = category
    }

    /** Posts on the board (no crew), newest first. */
    val boardPosts: StateFlow<List<Post>> = crewRepository.posts.map { all -> all.filter { it.crewId == null } }.state(emptyList())

    /** Flash runs still open to join, soonest first. */
    val flashWindow: StateFlow<List<Post>> =
        crewRepository.posts.map { all -> all.filter { it.isFlash && !it.isClosed }.sortedBy { it.startsAt } }.state(emptyList())

    /**
     * Emits null when no post has that id, for example once it has been deleted.
     */
    fun post(postId: Long): Flow<Post?> = crewRepository.posts.map { all -> all.firstOrNull { it.id == postId } }
    fun threads(postId: Long): Flow<List<CommentThread>> = crewRepository.threads(postId)

    fun createCrew(name: String, tagline: String, area: String, onCreated: (String) -> Unit) {
        // A blank name is dropped without calling onCreated.
        if (name.isBlank()) return
        // onCreated gets the string that create returns, and runs only after create completes
        // inside the coroutine.
        viewModelScope.launch { onCreated(crewRepository.create(name, tagline, area)) }
    }

    /** A post on [crewId]'s board, or on the community board when it is empty; a flash run starts in [startsInHours]. */
    fun createPost(
        crewId: String, category: PostCategory, title: String, body: String,
        place: String = "", startsInHours: Double = 0.0, distanceKm: Double = 0.0, capacity: Int = 0,
    ): Boolean {
        // A blank title returns false and adds nothing; otherwise true is returned once addPost
        // returns.
        if (title.isBlank()) return false
        // Only flash posts get a start time, now plus the hours in milliseconds, truncated by
        // toLong: 1.5 hours adds 5,400,000 ms. Every other category stores 0.
        val startsAt = if (category == PostCategory.FLASH) System.currentTimeMillis() + (startsInHours * 3_600_000).toLong() else 0L
        // An empty crewId becomes null, which is what boardPosts selects as a community-board
        // post.
        crewRepository.addPost(crewId.ifEmpty { null }, category, title, body, place, startsAt, distanceKm, capacity)
        return true
    }

    /**
     * These three call the repository directly on the caller's thread, not in viewModelScope as
     * join and create do.
     */
    fun toggleJoinFlash(postId: Long) = crewRepository.toggleJoinFlash(postId)
    fun toggleLike(postId: Long) = crewRepository.toggleLike(postId)
    fun deletePost(postId: Long) = crewRepository.deletePost(postId)

    /** The post whose comments are open, if any. */
    val commentsPostId = MutableStateFlow<Long?>(null)

    /**
     * flatMapLatest is opt-in API. Each new id cancels the previous post's threads flow, so only
     * the open post's comments are emitted, and null gives an empty list.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val commentThreads: StateFlow<List<CommentThread>> = commentsPostId
        .flatMapLatest { id -> if (id == null) flowOf(emptyList()) else crewRepository.threads(id) }
        .state(emptyList())

    fun openComments(postId: Long) {
        commentsPostId.value = postId
    }

    fun closeComments() {
        commentsPostId.value = null
    }

    fun addComment(body: String, parentId: Long?) {
        // With no post open, the comment is dropped, and a blank body is dropped too.
        val postId = commentsPostId.value ?: return
        if (body.isNotBlank()) crewRepository.addComment(postId, body, parentId)
    }

    fun deleteComment(id: Long) = crewRepository.deleteComment(id)

    companion object {
        // Builds the ViewModel from the ServiceLocator singletons.
        val factory = viewModelFactory {
            initializer {
                CommunityViewModel(
                    ServiceLocator.crewRepository, ServiceLocator.rewardRepository, ServiceLocator.userPrefs,
                    ServiceLocator.database.walkSessionDao(),
                )
            }
        }
    }
}
