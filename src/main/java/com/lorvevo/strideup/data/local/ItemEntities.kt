/*
 * Defines the stored sneakers and boosts and the one DAO that ItemsRepository uses for both. A
 * sneaker row keeps its faction and rarity as id strings, which the repository maps back to enums.
 * A boost row is keyed by its type, so each type has at most one row, and buying that type again
 * overwrites its expiry.
 */
package com.lorvevo.strideup.data.local

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** An owned sneaker; [faction] and [rarity] hold the enums' ids. */
@Entity(tableName = "sneakers")
data class SneakerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val faction: String,
    val rarity: String,
    val variant: Int,
    val level: Int,
    val equipped: Boolean,
    val mintedAt: Long,
)

/** A bought boost, active until [expiresAt]. */
@Entity(tableName = "boosts")
data class BoostEntity(@PrimaryKey val type: String, val expiresAt: Long)

@Dao
interface ItemDao {
    @Query("SELECT * FROM sneakers ORDER BY mintedAt DESC, id DESC")
    fun observeSneakers(): Flow<List<SneakerEntity>>

    @Query("SELECT * FROM sneakers WHERE id = :id")
    suspend fun sneaker(id: Long): SneakerEntity?

    @Query("SELECT COUNT(*) FROM sneakers")
    suspend fun sneakerCount(): Int

    @Insert
    suspend fun insert(entity: SneakerEntity): Long

    @Update
    suspend fun update(entity: SneakerEntity)

    /**
     * Sets equipped to true on the row with this id and to false on every other row in one
     * statement, so at most one sneaker is equipped; an unknown id unequips them all.
     */
    @Query("UPDATE sneakers SET equipped = (id = :id)")
    suspend fun equipOnly(id: Long)

    /**
     * now is bound once per call, and the Flow reruns the query with that same now whenever the
     * boosts table changes.
     */
    @Query("SELECT * FROM boosts WHERE expiresAt > :now")
    fun observeActiveBoosts(now: Long): Flow<List<BoostEntity>>

    @Query("SELECT * FROM boosts WHERE type = :type AND expiresAt > :now")
    suspend fun activeBoost(type: String, now: Long): BoostEntity?

    @Upsert
    suspend fun upsertBoost(entity: BoostEntity)
}
