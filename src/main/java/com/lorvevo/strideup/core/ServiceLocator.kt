/*
 * Builds the game app's data layer once per application context and exposes it through lateinit
 * properties that stay unset until init runs, so reading one earlier throws. init opens the Room
 * database, builds the preferences DataStore on the shared scope, then constructs the repositories
 * in dependency order: the reward repository comes first because the notification and items
 * repositories take it. isInitialized lets callers check before touching any property.
 */
package com.lorvevo.strideup.core

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.room.Room
import com.lorvevo.strideup.data.local.GameDatabase
import com.lorvevo.strideup.data.prefs.UserPrefs
import com.lorvevo.strideup.data.repo.CrewRepository
import com.lorvevo.strideup.data.repo.ItemsRepository
import com.lorvevo.strideup.data.repo.NotificationRepository
import com.lorvevo.strideup.data.repo.RewardRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The one place that creates the game app's data layer, from the application context. */
object ServiceLocator {
    lateinit var appContext: Context
        private set
    lateinit var database: GameDatabase
        private set
    lateinit var userPrefs: UserPrefs
        private set
    lateinit var rewardRepository: RewardRepository
        private set
    lateinit var crewRepository: CrewRepository
        private set
    lateinit var notificationRepository: NotificationRepository
        private set
    lateinit var itemsRepository: ItemsRepository
        private set

    /** Work that outlives a screen (seeding, the repositories' shared state). */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Tracks only database, the first lateinit property that init assigns.
     */
    val isInitialized: Boolean get() = ::database.isInitialized

    /** Safe to call more than once: only the first call for a context does the work. */
    @Synchronized
    fun init(context: Context) {
        val app = context.applicationContext
        // A second call with the same application context returns here; a different context object
        // rebuilds every property, including a new database instance.
        if (isInitialized && appContext === app) return
        appContext = app
        database = Room.databaseBuilder(app, GameDatabase::class.java, "strideup-game.db").build()
        // The DataStore runs on scope, so its writes are not tied to any screen, and the name
        // user_prefs fixes the file the preferences live in.
        userPrefs = UserPrefs(PreferenceDataStoreFactory.create(scope = scope) { app.preferencesDataStoreFile("user_prefs") })
        rewardRepository = RewardRepository(database.ledgerDao())
        crewRepository = CrewRepository(app, database.crewDao(), database.crewInfoDao(), scope)
        notificationRepository = NotificationRepository(database.notificationDao(), rewardRepository)
        // Launched and not awaited, so init returns before the welcome notification exists, and
        // itemsRepository is assigned while that job may still run.
        scope.launch { notificationRepository.seedWelcome() }
        itemsRepository = ItemsRepository(database.itemDao(), rewardRepository, userPrefs)
    }
}
