package com.lorvevo.strideup.domain

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvevo.strideup.R

enum class PostCategory {
    FREE, TIP, FLASH;

    @Composable
    fun label(): String = stringResource(
        when (this) {
            FREE -> R.string.post_cat_free
            TIP -> R.string.post_cat_tip
            FLASH -> R.string.post_cat_flash
        }
    )
}

/**
 * A post on the board ([crewId] null) or on a crew's board. Flash posts are group runs with a place, a start time and
 * a capacity; one is closed once it has started.
 */
data class Post(
    val id: Long,
    val crewId: String?,
    val category: PostCategory,
    val title: String,
    val body: String,
    val author: String,
    val createdAt: Long,
    val likes: Int = 0,
    val liked: Boolean = false,
    val commentCount: Int = 0,
    val mine: Boolean = false,
    val place: String = "",
    val startsAt: Long = 0L,
    val distanceKm: Double = 0.0,
    val capacity: Int = 0,
    val joinedCount: Int = 0,
    val joined: Boolean = false,
) {
    val isFlash: Boolean get() = category == PostCategory.FLASH
    val isClosed: Boolean get() = isFlash && startsAt <= System.currentTimeMillis()
    val isFull: Boolean get() = isFlash && capacity in 1..joinedCount
}

/** A comment, or a reply when [parentId] is set. */
data class Comment(
    val id: Long,
    val postId: Long,
    val parentId: Long?,
    val author: String,
    val body: String,
    val createdAt: Long,
    val mine: Boolean = false,
)

data class CommentThread(val comment: Comment, val replies: List<Comment>)

enum class AchievementGrade {
    BRONZE, SILVER, GOLD, PLATINUM, DIAMOND;

    @Composable
    fun label(): String = stringResource(
        when (this) {
            BRONZE -> R.string.ach_grade_bronze
            SILVER -> R.string.ach_grade_silver
            GOLD -> R.string.ach_grade_gold
            PLATINUM -> R.string.ach_grade_platinum
            DIAMOND -> R.string.ach_grade_diamond
        }
    )
}

/** One grade of an achievement in a category (steps, distance, …): reached once [current] meets [goal]. */
data class Achievement(
    val category: String,
    val grade: AchievementGrade,
    val current: Double,
    val goal: Double,
) {
    val unlocked: Boolean get() = current >= goal
    val progress: Float get() = if (goal <= 0) 1f else (current / goal).toFloat().coerceIn(0f, 1f)
}
