/*
 * Combines two stores: crews and the user's memberships live in Room, while posts and comments
 * live only in two MutableStateFlows. Those start from seed data on each construction and are lost
 * when the process ends. The crews StateFlow joins the crew rows with the membership ids eagerly
 * on the given scope, so crewOf can answer synchronously once the first emission lands. A seeding
 * job started at construction fills an empty crew table, and join waits for it before checking
 * that the crew exists. Posts and comments take their ids from one shared counter that starts at
 * 1000, above every seed id.
 */
package com.lorvevo.strideup.data.repo

import android.content.Context
import com.lorvevo.strideup.R
import com.lorvevo.strideup.data.local.CrewDao
import com.lorvevo.strideup.data.local.CrewEntity
import com.lorvevo.strideup.data.local.CrewInfoDao
import com.lorvevo.strideup.data.local.CrewMembershipEntity
import com.lorvevo.strideup.domain.Comment
import com.lorvevo.strideup.domain.CommentThread
import com.lorvevo.strideup.domain.Post
import com.lorvevo.strideup.domain.PostCategory
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Crews (stored, with the user's memberships) and the community's posts and comments (held in memory, seeded from
 * the seed_* strings). There is no server for the game: the other runners are the seeds.
 */
class CrewRepository(
    private val context: Context,
    private val crewDao: CrewDao,
    private val crewInfoDao: CrewInfoDao,
    scope: CoroutineScope,
) {
    /**
     * The author name for the user's posts and comments, read from resources once at construction
     * and stored in each item as plain text.
     */
    private val me = context.getString(R.string.crew_you)

    val joinedCrewIds: Flow<Set<String>> = crewDao.observeAll().map { rows -> rows.map { it.crewId }.toSet() }

    /**
     * Crews come out oldest first by createdAt; SharingStarted.Eagerly keeps the flow collected
     * for the scope's life, and the value is an empty list until the first rows arrive.
     */
    val crews: StateFlow<List<Crew>> = combine(crewInfoDao.observeAll(), joinedCrewIds) { rows, joined ->
        rows.sortedBy { it.createdAt }.map { it.toCrew(it.id in joined) }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Kept so join can await the seed; the job starts as soon as the repository is built.
     */
    private val seeding = scope.launch { seedIfEmpty() }

    /** The seeded crews go in when there are none: on a new install, and after the game data is reset. */
    suspend fun seedIfEmpty() {
        // Only an empty table is seeded, so any existing row, including a user-created crew,
        // prevents reseeding.
        if (crewInfoDao.count() == 0) crewInfoDao.upsertAll(seedCrews(context))
    }

    /** From memory, so it answers at once (null until the crews are loaded). */
    fun crewOf(id: String): Crew? = crews.value.firstOrNull { it.id == id }

    /** Joining a crew the user is already in changes nothing. */
    suspend fun join(crewId: String) {
        // Awaiting the seed first means a seeded id is found even on a fresh install's first join.
        seeding.join()
        if (crewInfoDao.byId(crewId) == null) return
        // crewOf reads the in-memory crews value; a crew that exists but is not in it yet gives
        // null there, so the check passes and a membership is inserted.
        if (crewOf(crewId)?.joined == true) return
        crewDao.insert(CrewMembershipEntity(crewId, System.currentTimeMillis()))
    }

    suspend fun leave(crewId: String) = crewDao.leave(crewId)

    /** A new crew with the user as its first member; returns its id. */
    suspend fun create(name: String, tagline: String, area: String): String {
        require(name.isNotBlank()) { "name" }
        // The id is crew_ followed by the first 8 hex characters of a random UUID, for example
        // crew_3f2a9c1b.
        val id = "crew_" + UUID.randomUUID().toString().take(8)
        // memberCount starts at 0 and the roster is empty; once join records the membership,
        // toCrew adds 1, so the new crew shows one member.
        crewInfoDao.upsert(
            CrewEntity(id, name.trim(), monogram(name), tagline.trim(), area.trim(), 0, "", System.currentTimeMillis())
        )
        join(id)
        return id
    }

    /**
     * memberCount counts the other members and joining adds one, so a crew seeded with 24 shows 25
     * once joined. A roster of three comma-separated names becomes a list of three trimmed names,
     * and an empty string becomes an empty list.
     */
    private fun CrewEntity.toCrew(joined: Boolean) = Crew(
        id = id, name = name, monogram = monogram, tagline = tagline, area = area,
        memberCount = memberCount + if (joined) 1 else 0,
        roster = roster.split(',').map { it.trim() }.filter { it.isNotEmpty() },
        joined = joined,
    )

    // ---- posts and comments ----

    private val postList = MutableStateFlow(seedPosts(context))
    private val commentList = MutableStateFlow(seedComments(context))
    /**
     * Shared by posts and comments and started above the seed ids (posts 1 to 13, comments 101 to
     * 204), so new ids never match a seed.
     */
    private var nextId = 1_000L

    /** Every post, newest first, with its comment count. */
    val posts: Flow<List<Post>> = combine(postList, commentList) { posts, comments ->
        posts.map { post -> post.copy(commentCount = comments.count { it.postId == post.id }) }
            .sortedByDescending { it.createdAt }
    }

    /**
     * Groups one post's comments into threads: top-level comments in time order, each with its
     * direct replies in time order. A reply whose parent is itself a reply would appear in no
     * thread, and addComment prevents that by always attaching to the top-level id.
     */
    fun threads(postId: Long): Flow<List<CommentThread>> = commentList.map { all ->
        val forPost = all.filter { it.postId == postId }
        forPost.filter { it.parentId == null }.sortedBy { it.createdAt }.map { comment ->
            CommentThread(comment, forPost.filter { it.parentId == comment.id }.sortedBy { it.createdAt })
        }
    }

    /**
     * The likes change is worked out from liked before the flip: a liked post with 12 likes
     * becomes unliked with 11.
     */
    fun toggleLike(postId: Long) = postList.update { posts ->
        posts.map { if (it.id == postId) it.copy(liked = !it.liked, likes = it.likes + if (it.liked) -1 else 1) else it }
    }

    /** Joins or leaves a flash run; a closed or full run takes no one new. */
    fun toggleJoinFlash(postId: Long) = postList.update { posts ->
        posts.map { post ->
            when {
                post.id != postId || !post.isFlash -> post
                // Leaving is tested before the closed or full check, so a joined user can always
                // leave, even a run that is full or closed.
                post.joined -> post.copy(joined = false, joinedCount = post.joinedCount - 1)
                post.isClosed || post.isFull -> post
                else -> post.copy(joined = true, joinedCount = post.joinedCount + 1)
            }
        }
    }

    /** Only the user's own posts can be deleted; their comments go with them. */
    fun deletePost(postId: Long) {
        if (postList.value.none { it.id == postId && it.mine }) return
        postList.update { posts -> posts.filterNot { it.id == postId } }
        // Removing by postId also drops the post's replies, since every reply carries the same
        // postId.
        commentList.update { comments -> comments.filterNot { it.postId == postId } }
    }

    /**
     * A flash post starts with the author joined and joinedCount 1; place, start time, distance
     * and capacity are stored for a post of any category.
     */
    fun addPost(
        crewId: String?,
        category: PostCategory,
        title: String,
        body: String,
        place: String = "",
        startsAt: Long = 0L,
        distanceKm: Double = 0.0,
        capacity: Int = 0,
    ): Long {
        require(title.isNotBlank()) { "title" }
        // Drawn from the counter shared with comments, so a post and a comment never get the same
        // id.
        val id = nextId++
        val flash = category == PostCategory.FLASH
        // Appended at the end; the posts flow sorts by createdAt, so the order in the list does
        // not matter.
        postList.update { posts ->
            posts + Post(
                id, crewId, category, title.trim(), body.trim(), me, System.currentTimeMillis(), mine = true,
                place = place.trim(), startsAt = startsAt, distanceKm = distanceKm, capacity = capacity,
                joinedCount = if (flash) 1 else 0, joined = flash,
            )
        }
        return id
    }

    /** A comment, or a reply to the thread of [parentId]. */
    fun addComment(postId: Long, body: String, parentId: Long? = null): Long {
        require(body.isNotBlank()) { "body" }
        val id = nextId++
        val thread = parentId?.let { parent -> commentList.value.first { it.id == parent }.let { it.parentId ?: it.id } }
        // thread is the parent's own parentId when the parent is a reply, otherwise the parent's
        // id, so replying to comment 201 (parent 101) stores parentId 101. An unknown parentId
        // makes first throw NoSuchElementException before anything is added.
        commentList.update { it + Comment(id, postId, thread, me, body.trim(), System.currentTimeMillis(), mine = true) }
        return id
    }

    /** Only the user's own comments can be deleted; a deleted comment takes its replies with it. */
    fun deleteComment(id: Long) {
        if (commentList.value.none { it.id == id && it.mine }) return
        // Removes the comment and its direct replies; replies always point at a top-level id, so
        // deleting a top-level comment removes its whole thread.
        commentList.update { comments -> comments.filterNot { it.id == id || it.parentId == id } }
    }

    companion object {
        private const val HOUR = 3_600_000L

        /**
         * Up to two initials from whitespace-separated words, uppercased: "City Striders" gives
         * CS, " solo " gives S, and a blank name gives an empty string.
         */
        fun monogram(name: String) =
            name.trim().split(Regex("\\s+")).take(2).joinToString("") { it.take(1) }.uppercase()

        /**
         * Creation times are spread back from now, 400 down to 100 hours, so the crews flow lists
         * the seeds in this order; names, areas and rosters are literals, while taglines come from
         * resources.
         */
        private fun seedCrews(context: Context): List<CrewEntity> {
            val now = System.currentTimeMillis()
            fun crew(id: String, name: String, tagline: Int, area: String, members: Int, roster: String, age: Int) =
                CrewEntity(id, name, monogram(name), context.getString(tagline), area, members, roster, now - age * HOUR)
            return listOf(
                crew("night_runners", "Night Runners", R.string.seed_crew_night_tagline, "Seoul · Mapo", 24,
                    "Mina, Jae, Sora", 400),
                crew("striders", "City Striders", R.string.seed_crew_striders_tagline, "Seoul · Gangnam", 18,
                    "Dawon, Haneul", 300),
                crew("summit", "Summit Seekers", R.string.seed_crew_summit_tagline, "Seoul · Bukhansan", 12,
                    "Yuna, Minho", 200),
                crew("trailblazer", "Trailblazer Crew", R.string.seed_crew_trailblazer_tagline, "Seoul · Han River",
                    31, "Eunji, Taeyang, Bora", 100),
            )
        }

        private fun seedPosts(context: Context): List<Post> {
            val now = System.currentTimeMillis()
            fun text(id: Int) = context.getString(id)
            fun post(id: Long, crewId: String?, category: PostCategory, title: Int, body: Int, author: String,
                     hoursAgo: Int, likes: Int) =
                Post(id, crewId, category, text(title), text(body), author, now - hoursAgo * HOUR, likes = likes)
            // startsAt lies inHours ahead of now, between 2 and 44 hours for the seeds, and joined
            // sets both the likes passed to post and the joinedCount.
            fun flash(id: Long, title: Int, body: Int, author: String, hoursAgo: Int, place: String, inHours: Int,
                      km: Double, capacity: Int, joined: Int) =
                post(id, null, PostCategory.FLASH, title, body, author, hoursAgo, joined).copy(
                    place = place, startsAt = now + inHours * HOUR, distanceKm = km, capacity = capacity,
                    joinedCount = joined,
                )
            return listOf(
                post(1, null, PostCategory.FREE, R.string.seed_free1_title, R.string.seed_free1_body, "Mina", 2, 12),
                post(2, null, PostCategory.FREE, R.string.seed_free2_title, R.string.seed_free2_body, "Jae", 6, 7),
                post(3, null, PostCategory.FREE, R.string.seed_free3_title, R.string.seed_free3_body, "Sora", 20, 4),
                post(4, null, PostCategory.TIP, R.string.seed_tip1_title, R.string.seed_tip1_body, "Dawon", 3, 21),
                post(5, null, PostCategory.TIP, R.string.seed_tip2_title, R.string.seed_tip2_body, "Haneul", 9, 15),
                post(6, null, PostCategory.TIP, R.string.seed_tip3_title, R.string.seed_tip3_body, "Yuna", 30, 9),
                flash(7, R.string.seed_flash1_title, R.string.seed_flash1_body, "Minho", 1, "Yeouido Park", 3, 5.0,
                    10, 6),
                flash(8, R.string.seed_flash2_title, R.string.seed_flash2_body, "Eunji", 4, "Seoul Forest", 20, 7.5,
                    8, 3),
                flash(9, R.string.seed_flash3_title, R.string.seed_flash3_body, "Taeyang", 5, "Banpo Bridge", 2, 4.0,
                    6, 6),
                flash(10, R.string.seed_flash4_title, R.string.seed_flash4_body, "Bora", 8, "Olympic Park", 44, 10.0,
                    12, 2),
                post(11, "night_runners", PostCategory.FREE, R.string.seed_crew1_title, R.string.seed_crew1_body,
                    "Mina", 5, 8),
                post(12, "striders", PostCategory.TIP, R.string.seed_crew2_title, R.string.seed_crew2_body, "Dawon",
                    12, 5),
                post(13, "trailblazer", PostCategory.FREE, R.string.seed_crew3_title, R.string.seed_crew3_body,
                    "Eunji", 7, 11),
            )
        }

        /**
         * Ids 101 to 106 are top-level comments, and 201 to 204 are replies that each name one of
         * them as parent, which matches the one-level threading that threads and addComment keep;
         * minutesAgo sets createdAt back from now.
         */
        private fun seedComments(context: Context): List<Comment> {
            val now = System.currentTimeMillis()
            fun c(id: Long, postId: Long, parent: Long?, author: String, text: Int, minutesAgo: Int) =
                Comment(id, postId, parent, author, context.getString(text), now - minutesAgo * 60_000L)
            return listOf(
                c(101, 1, null, "Jae", R.string.seed_comment1, 90),
                c(102, 1, null, "Sora", R.string.seed_comment2, 80),
                c(103, 4, null, "Mina", R.string.seed_comment3, 120),
                c(104, 7, null, "Yuna", R.string.seed_comment4, 40),
                c(105, 11, null, "Jae", R.string.seed_comment5, 200),
                c(106, 13, null, "Bora", R.string.seed_comment6, 300),
                c(201, 1, 101, "Mina", R.string.seed_reply1, 70),
                c(202, 4, 103, "Dawon", R.string.seed_reply2, 100),
                c(203, 7, 104, "Minho", R.string.seed_reply3, 30),
                c(204, 11, 105, "Mina", R.string.seed_reply4, 150),
            )
        }
    }
}
