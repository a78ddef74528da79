/*
 * Declares the Room query interfaces for notifications, daily step counts, walk sessions, courses
 * and the wallet ledger. Methods returning Flow emit again whenever their table changes, so
 * screens can observe counts, sums and lists live, while suspend methods do one-off reads and
 * writes. Every SUM is wrapped in COALESCE, so an empty table yields 0 instead of null.
 */
package com.lorvevo.strideup.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationDao {
    @Query("SELECT COUNT(*) FROM notifications WHERE read = 0")
    fun observeUnreadCount(): Flow<Int>

    @Query("SELECT * FROM notifications ORDER BY timestamp DESC LIMIT :limit")
    fun observeAll(limit: Int): Flow<List<NotificationEntity>>

    @Query("UPDATE notifications SET read = 1")
    suspend fun markAllRead()

    /** Keeps the invites and rewards that still wait for an answer. */
    @Query(
        "DELETE FROM notifications WHERE actioned = 1 " +
            "OR type NOT IN ('CREW_INVITE', 'PARTY_INVITE', 'EVENT_REWARD')"
    )
    /**
     * Deletes every actioned row and every row whose type is outside the three listed, so an
     * unanswered crew invite, party invite or event reward survives while any other row goes,
     * whatever its read flag.
     */
    suspend fun clearExceptPendingActions()

    /**
     * Setting read as well means an actioned row also stops counting toward observeUnreadCount.
     */
    @Query("UPDATE notifications SET actioned = 1, read = 1 WHERE id = :id")
    suspend fun markActioned(id: Long)

    @Query("DELETE FROM notifications WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT COUNT(*) FROM notifications")
    suspend fun count(): Int

    @Insert
    suspend fun insert(entity: NotificationEntity): Long
}

@Dao
interface DailyStepsDao {
    @Upsert
    suspend fun upsert(entity: DailyStepsEntity)

    @Query("SELECT * FROM daily_steps WHERE epochDay = :day")
    suspend fun byDay(day: Long): DailyStepsEntity?

    @Query("SELECT * FROM daily_steps WHERE epochDay BETWEEN :fromDay AND :toDay ORDER BY epochDay")
    fun observeRange(fromDay: Long, toDay: Long): Flow<List<DailyStepsEntity>>

    /**
     * The bound is inclusive with no upper limit: with fromDay 19000, the row for day 19000 and
     * every later day are summed.
     */
    @Query("SELECT COALESCE(SUM(steps), 0) FROM daily_steps WHERE epochDay >= :fromDay")
    fun observeStepsSince(fromDay: Long): Flow<Long>
}

@Dao
interface WalkSessionDao {
    @Insert
    suspend fun insert(entity: WalkSessionEntity): Long

    @Query("SELECT * FROM walk_sessions ORDER BY startedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<WalkSessionEntity>>

    @Query("SELECT COALESCE(SUM(durationSec), 0) FROM walk_sessions")
    fun observeTotalActiveSec(): Flow<Long>
}

@Dao
interface CourseDao {
    @Query("SELECT * FROM courses ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<CourseEntity>>

    @Query("SELECT * FROM courses WHERE id = :id")
    suspend fun byId(id: Long): CourseEntity?

    @Query("SELECT COUNT(*) FROM courses")
    suspend fun count(): Int

    @Insert
    suspend fun insert(entity: CourseEntity): Long

    @Update
    suspend fun update(entity: CourseEntity)
}

@Dao
interface LedgerDao {
    /**
     * The id tie-break puts entries with the same timestamp in newest-insert-first order.
     */
    @Query("SELECT * FROM ledger ORDER BY timestamp DESC, id DESC")
    fun observeAll(): Flow<List<LedgerEntity>>

    @Query("SELECT COALESCE(SUM(amount), 0) FROM ledger")
    fun observeBalance(): Flow<Double>

    /**
     * The same sum as observeBalance, read once; with no rows it returns 0.0.
     */
    @Query("SELECT COALESCE(SUM(amount), 0) FROM ledger")
    suspend fun balance(): Double

    @Insert
    suspend fun insert(entity: LedgerEntity): Long
}
