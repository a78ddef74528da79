/*
 * A Room data access object that keeps runs, an outgoing message outbox, a crew cache, cached crew
 * messages and read positions, with almost every query scoped by ownerId. The transactional
 * helpers combine several of these queries and often call an isCurrent callback before and after
 * writing. When that callback returns false they throw, so Room rolls back everything written
 * inside the transaction. Read positions pass through two stages: markRead stores a position with
 * a fresh random UUID, and applyReadResults later acknowledges or removes it by revision once the
 * server answers.
 */
package com.lorvevo.strideup.serviceapp

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ActivityDao {
    /**
     * REPLACE overwrites any row with the same primary key, which is why createRunIfCurrent looks
     * up the id before calling this.
     */
    @Insert(entity = ActivityEntity::class, onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(run: TrackedRun)
    @Query("SELECT * FROM runs WHERE id = :id")
    suspend fun run(id: String): TrackedRun?
    @Query("SELECT * FROM runs WHERE ownerId = :ownerId ORDER BY startedAt DESC")
    fun observeRuns(ownerId: String): Flow<List<TrackedRun>>
    /**
     * Unlike the other run queries this one has no owner filter, so it returns active runs of
     * every owner.
     */
    @Query("SELECT * FROM runs WHERE status IN ('recording', 'paused')")
    suspend fun interrupted(): List<TrackedRun>
    /**
     * Runs still recording or paused are left out even if pending, and the oldest start comes
     * first.
     */
    @Query("SELECT * FROM runs WHERE ownerId = :ownerId AND syncStatus = 'pending' AND status NOT IN ('recording', 'paused') ORDER BY startedAt")
    suspend fun pendingRuns(ownerId: String): List<TrackedRun>
    @Query("DELETE FROM runs WHERE ownerId = :ownerId")
    suspend fun deleteRuns(ownerId: String)

    /**
     * Returns the number of rows changed, which is 0 when the run belongs to another owner or has
     * already left the recording and paused states.
     */
    @Query("UPDATE runs SET status = 'interrupted' WHERE id = :id AND ownerId = :ownerId AND status IN ('recording', 'paused')")
    suspend fun interruptStoppedRun(id: String, ownerId: String): Int

    /**
     * The filter matches exactly the empty starting state that createRunIfCurrent requires, so a
     * run that has gained time, steps or track points is never deleted here.
     */
    @Query("DELETE FROM runs WHERE id = :id AND ownerId = :ownerId AND status = 'recording' AND activeMillis = 0 AND steps = 0 AND trackJson = '[]'")
    suspend fun abortRunStart(id: String, ownerId: String)

    @Query("UPDATE runs SET syncStatus = :state, syncError = :error WHERE id = :id AND ownerId = :ownerId")
    suspend fun runSync(id: String, ownerId: String, state: String, error: String = "")

    // A new run must start empty, must not replace an existing run, and the start must still be wanted after saving.
    @Transaction
    suspend fun createRunIfCurrent(record: TrackedRun, isCurrent: () -> Boolean) {
        // A failed require throws IllegalArgumentException before anything is read or written.
        require(record.status == "recording" && record.activeMillis == 0L && record.steps == 0 && record.trackJson == "[]")
        check(isCurrent()) { "Run start is no longer allowed" }
        // Without this lookup the REPLACE insert in save would silently overwrite an existing run
        // with the same id.
        check(run(record.id) == null) { "Run identity already exists" }
        save(record)
        // Throwing after the save rolls back the insert, so no run is left behind when the start
        // was withdrawn during the write.
        check(isCurrent()) { "Run start changed during initial save" }
    }

    // Runs already stored locally are kept; only unknown ones are saved.
    @Transaction
    suspend fun saveDownloadedRunIfCurrent(record: TrackedRun, isCurrent: () -> Boolean) {
        if (!isCurrent()) throw CancellationException("Account cache changed")
        val existing = run(record.id)
        // A run id already held by a different owner aborts the whole transaction instead of being
        // skipped.
        require(existing == null || existing.ownerId == record.ownerId) { "Run owner mismatch" }
        if (existing == null) {
            save(record)
        }
        if (!isCurrent()) throw CancellationException("Account cache changed")
    }

    @Insert(entity = OutboxEntity::class, onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(message: OutgoingMessage)

    @Query("UPDATE outbox SET status = :state, error = :error WHERE clientId = :id AND ownerId = :ownerId")
    suspend fun messageState(id: String, ownerId: String, state: String, error: String)

    /**
     * Deletes the outbox entry. applyChatWindow calls this once the server's copy of the owner's
     * own message has arrived.
     */
    @Query("DELETE FROM outbox WHERE clientId = :id AND ownerId = :ownerId")
    suspend fun sent(id: String, ownerId: String)

    @Query("SELECT * FROM outbox WHERE ownerId = :ownerId AND status = 'pending' ORDER BY createdAt")
    suspend fun pendingMessages(ownerId: String): List<OutgoingMessage>

    @Query("SELECT * FROM outbox WHERE ownerId = :ownerId AND crewId = :crewId ORDER BY createdAt")
    fun observeOutbox(ownerId: String, crewId: String): Flow<List<OutgoingMessage>>

    @Query("DELETE FROM outbox WHERE ownerId = :ownerId")
    suspend fun deleteOutbox(ownerId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun cacheCrews(crews: List<CachedCrew>)

    @Query("SELECT * FROM crews WHERE ownerId = :ownerId ORDER BY name")
    fun crews(ownerId: String): Flow<List<CachedCrew>>

    @Query("DELETE FROM crews WHERE ownerId = :ownerId")
    suspend fun clearCrews(ownerId: String)
    /**
     * Removes cached messages of crews no longer in the crews table, so it only has an effect
     * after the new crew list has been inserted.
     */
    @Query("DELETE FROM crew_messages WHERE ownerId = :ownerId AND crewId NOT IN (SELECT id FROM crews WHERE ownerId = :ownerId)")
    suspend fun pruneRemovedCrews(ownerId: String)

    // Replaces the owner's crew cache; all crews must belong to the owner and have distinct ids.
    @Transaction
    suspend fun cacheCrewsIfCurrent(ownerId: String, crews: List<CachedCrew>, isCurrent: () -> Boolean) {
        if (!isCurrent()) throw CancellationException("Account cache changed")
        // Duplicate ids fail here. For example, two crews with id "a" give a set of size 1 against
        // a list of size 2.
        require(crews.all { it.ownerId == ownerId } && crews.map { it.id }.toSet().size == crews.size)
        // The order of these steps matters: clear, insert the new list, then prune messages and
        // reads that point to crews missing from it. An empty list therefore removes all of the
        // owner's crews, crew messages and read positions.
        clearCrews(ownerId)
        cacheCrews(crews)
        pruneRemovedCrews(ownerId)
        pruneRemovedReads(ownerId)
        if (!isCurrent()) throw CancellationException("Account cache changed")
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun cacheMessages(messages: List<CachedMessage>)

    @Query("SELECT * FROM read_positions WHERE ownerId = :ownerId AND crewId = :crewId")
    suspend fun readPosition(ownerId: String, crewId: String): ReadPosition?

    @Query("SELECT * FROM read_positions WHERE ownerId = :ownerId AND revision IS NOT NULL")
    suspend fun readPositions(ownerId: String): List<ReadPosition>

    @Insert(entity = MessageReadPosition::class, onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveRead(position: ReadPosition)

    /**
     * The revision guard makes this a no-op (returns 0) if a newer markRead has replaced the
     * position since it was sent.
     */
    @Query("UPDATE read_positions SET syncedId = messageId, revision = NULL WHERE ownerId = :ownerId AND crewId = :crewId AND revision = :revision")
    suspend fun acknowledgeRead(ownerId: String, crewId: String, revision: String): Int

    @Query("DELETE FROM read_positions WHERE ownerId = :ownerId AND crewId = :crewId AND revision = :revision")
    suspend fun removeRead(ownerId: String, crewId: String, revision: String): Int

    @Query("DELETE FROM read_positions WHERE ownerId = :ownerId")
    suspend fun deleteReads(ownerId: String)
    @Query("DELETE FROM read_positions WHERE ownerId = :ownerId AND crewId NOT IN (SELECT id FROM crews WHERE ownerId = :ownerId)")
    suspend fun pruneRemovedReads(ownerId: String)

    // Stores a new read position only if it moves past the one already recorded.
    @Transaction
    suspend fun markRead(ownerId: String, proof: ReadProof): Boolean {
        // Message ids of zero or below are never recorded.
        if (proof.messageId <= 0L) return false
        val current = readPosition(ownerId, proof.crewId)?.proof()
        // For example, with a stored messageId of 10, a proof for 8 returns false and a proof for
        // 12 is saved. A different proof for the same id 10 is also saved.
        if (current != null && (current == proof || current.messageId > proof.messageId)) return false
        saveRead(
            ReadPosition(
                ownerId,
                proof.crewId,
                proof.messageId,
                0L,
                proof.clientId,
                proof.senderId,
                UUID.randomUUID().toString()
            )
        )
        return true
    }

    suspend fun markReadIfCurrent(ownerId: String, proof: ReadProof, isCurrent: () -> Boolean) {
        if (!isCurrent()) throw CancellationException("Chat changed")
        markRead(ownerId, proof)
        if (!isCurrent()) throw CancellationException("Chat changed")
    }

    // Confirmed reads are acknowledged; other results drop the pending read and report its proof if it was removed.
    @Transaction
    suspend fun applyReadResults(
        ownerId: String,
        sent: List<ReadPosition>,
        results: List<ReadResolution>
    ): List<ReadProof> {
        // For example, sent crews {a, b} with results for {a, a} give a result set of size 1
        // against 2 and fail.
        require(
            sent.size == results.size &&
                sent.map { it.crewId }.toSet().size == sent.size &&
                results.map { it.proof.crewId }.toSet().size == sent.size
        ) { "Invalid read response size" }
        val byCrew = sent.associateBy { it.crewId }
        // Every result is checked before any write, so one bad entry aborts the batch without
        // applying any part of it.
        for (resolution in results) {
            val position = byCrew[resolution.proof.crewId]
            require(
                position != null && position.ownerId == ownerId &&
                    position.revision != null && position.proof() == resolution.proof
            ) { "Read identity mismatch" }
            if (resolution.status == ReadStatus.CONFIRMED) {
                // A null lastReadId counts as -1 and so always fails this check.
                require((resolution.lastReadId ?: -1L) >= resolution.proof.messageId) { "Invalid read confirmation" }
            }
        }
        return results.mapNotNull { resolution ->
            val position = byCrew.getValue(resolution.proof.crewId)
            if (resolution.status == ReadStatus.CONFIRMED) {
                // The revision was required to be non-null in the checks above.
                acknowledgeRead(ownerId, position.crewId, position.revision!!)
                null
            } else {
                // If the revision changed after sending, nothing is deleted and the count is 0, so
                // that proof is not reported.
                if (removeRead(ownerId, position.crewId, position.revision!!) > 0) resolution.proof else null
            }
        }
    }

    @Query("SELECT * FROM crew_messages WHERE ownerId = :ownerId AND crewId = :crewId ORDER BY id")
    fun messages(ownerId: String, crewId: String): Flow<List<CachedMessage>>

    @Query("SELECT * FROM crew_messages WHERE ownerId = :ownerId AND crewId = :crewId ORDER BY id DESC LIMIT 1")
    suspend fun latestMessage(ownerId: String, crewId: String): CachedMessage?

    @Query("SELECT MIN(id) FROM crew_messages WHERE ownerId = :ownerId AND crewId = :crewId")
    suspend fun oldestMessageId(ownerId: String, crewId: String): Long?

    @Query("DELETE FROM crew_messages WHERE ownerId = :ownerId AND crewId = :crewId")
    suspend fun clearMessages(ownerId: String, crewId: String)

    @Query("DELETE FROM crew_messages WHERE ownerId = :ownerId")
    suspend fun clearAllMessages(ownerId: String)

    // Caches a page of chat messages and marks the owner's own messages as sent in the outbox.
    @Transaction
    suspend fun applyChatWindow(
        ownerId: String,
        crewId: String,
        messages: List<CachedMessage>,
        replacing: Boolean,
        isCurrent: () -> Boolean
    ) {
        if (!isCurrent()) throw CancellationException("Chat changed")
        require(messages.all { it.ownerId == ownerId && it.crewId == crewId })
        // Without replacing, the new page is laid over the existing rows using the REPLACE insert.
        if (replacing) {
            clearMessages(ownerId, crewId)
        }
        cacheMessages(messages)
        // Each message sent by the owner removes the outbox entry with the same clientId.
        messages.filter { it.senderId == ownerId }.forEach { sent(it.clientId, ownerId) }
        if (!isCurrent()) throw CancellationException("Chat changed")
    }

    @Transaction
    suspend fun deleteAccountData(ownerId: String) {
        // Removes one owner's rows from all five tables in a single transaction, leaving other
        // owners untouched.
        deleteRuns(ownerId)
        deleteOutbox(ownerId)
        deleteReads(ownerId)
        clearCrews(ownerId)
        clearAllMessages(ownerId)
    }

    @Query("DELETE FROM runs")
    suspend fun deleteAllRuns()
    @Query("DELETE FROM outbox")
    suspend fun deleteAllOutbox()
    @Query("DELETE FROM read_positions")
    suspend fun deleteAllReads()
    @Query("DELETE FROM crews")
    suspend fun deleteAllCrews()
    @Query("DELETE FROM crew_messages")
    suspend fun deleteAllMessages()

    /** Every table, every owner (guest too). */
    @Transaction
    suspend fun deleteAll() {
        // Because of the transaction, either all five tables are emptied or none is.
        deleteAllRuns()
        deleteAllOutbox()
        deleteAllReads()
        deleteAllCrews()
        deleteAllMessages()
    }
}
