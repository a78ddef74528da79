/*
 * Room reads and writes the user's crew memberships, streaming them to observers newest-joined
 * first.
 */
package com.lorvevo.strideup.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CrewDao {
    @Query("SELECT * FROM crew_membership ORDER BY joinedAt DESC")
    fun observeAll(): Flow<List<CrewMembershipEntity>>

    /**
     * REPLACE makes joining a crewId already present overwrite its row, refreshing joinedAt,
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: CrewMembershipEntity)

    @Query("DELETE FROM crew_membership WHERE crewId = :id")
    suspend fun leave(id: String)
}
