/*
 * Room keeps crew details in crews_info, streams all rows live, and writes by upsert so repeated
 * ids update existing rows.
 */
package com.lorvevo.strideup.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface CrewInfoDao {
    @Query("SELECT * FROM crews_info")
    fun observeAll(): Flow<List<CrewEntity>>

    /**
     * Returns null when no crew has this id.
     */
    @Query("SELECT * FROM crews_info WHERE id = :id")
    suspend fun byId(id: String): CrewEntity?

    @Query("SELECT COUNT(*) FROM crews_info")
    suspend fun count(): Int

    @Upsert
    suspend fun upsertAll(entities: List<CrewEntity>)

    @Upsert
    suspend fun upsert(entity: CrewEntity)
}
