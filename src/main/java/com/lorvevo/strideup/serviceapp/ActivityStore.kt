/*
 * Room database at schema version 3 over five entity classes, reached through one dao. open
 * applies the migrations in order, so a version 1 file runs both and a version 2 file runs only
 * the second.
 */
package com.lorvevo.strideup.serviceapp

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        ActivityEntity::class,
        OutboxEntity::class,
        CachedCrew::class,
        CachedMessage::class,
        MessageReadPosition::class,
    ],
    version = 3,
    exportSchema = true,
)
abstract class ActivityStore : RoomDatabase() {
    abstract fun dao(): ActivityDao

    companion object {
        /**
         * Creates read_positions keyed by (ownerId, crewId), so each owner keeps at most one row
         * per crew.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS read_positions (ownerId TEXT NOT NULL, crewId TEXT NOT NULL, messageId INTEGER NOT NULL, syncedId INTEGER NOT NULL, PRIMARY KEY(ownerId, crewId))")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The added columns carry no NOT NULL, so rows that existed before this migration
                // hold null in all three.
                db.execSQL("ALTER TABLE read_positions ADD COLUMN clientId TEXT")
                db.execSQL("ALTER TABLE read_positions ADD COLUMN senderId TEXT")
                db.execSQL("ALTER TABLE read_positions ADD COLUMN revision TEXT")
            }
        }

        /**
         * Each call builds a new instance; if a file's version has no matching migration path,
         * Room fails to open it instead of clearing data.
         */
        fun open(context: Context): ActivityStore = Room
            .databaseBuilder(context, ActivityStore::class.java, "stepup_activity.db")
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
            .build()
    }
}
