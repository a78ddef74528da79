/*
 * Declares the game's Room database with nine entity tables at schema version 1 and no exported
 * schema, and hands out one DAO per area; ServiceLocator opens it as strideup-game.db. Sneakers
 * and boosts share ItemDao, while crews use crewDao for memberships and crewInfoDao for crew rows.
 * Room checks the schema when the database opens, so changing an entity's columns needs a version
 * change.
 */
package com.lorvevo.strideup.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/** The game app's database (the service app has its own, ActivityStore). */
@Database(
    entities = [
        CourseEntity::class, CrewMembershipEntity::class, DailyStepsEntity::class, NotificationEntity::class,
        CrewEntity::class, WalkSessionEntity::class, LedgerEntity::class, SneakerEntity::class, BoostEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class GameDatabase : RoomDatabase() {
    abstract fun courseDao(): CourseDao
    abstract fun crewDao(): CrewDao
    abstract fun crewInfoDao(): CrewInfoDao
    abstract fun dailyStepsDao(): DailyStepsDao
    abstract fun notificationDao(): NotificationDao
    abstract fun walkSessionDao(): WalkSessionDao
    abstract fun ledgerDao(): LedgerDao
    abstract fun itemDao(): ItemDao
}
