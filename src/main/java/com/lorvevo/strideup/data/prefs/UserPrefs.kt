/*
 * Keeps the game's settings and running tallies in one preferences DataStore: typed keys in Keys,
 * read-only Flow properties over dataStore.data, and suspend setters that each run a single edit
 * transaction. Most setters delegate to a helper named after them with an Edit suffix, passing the
 * MutablePreferences and, where a day matters, today's epoch day. Read-modify-write updates, such
 * as the faction kilometres and the goal streak, do their read inside edit. DataStore runs edits
 * one at a time, so no other write can land between that read and the write.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.lorvevo.strideup.domain.Faction
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/** The game's settings and running tallies, in one preferences DataStore. */
class UserPrefs(private val dataStore: DataStore<Preferences>) {
    /**
     * The string names are the keys stored on disk; renaming one leaves the old value unread under
     * its former name.
     */
    object Keys {
        val ACCOUNTED_DAY = longPreferencesKey("accounted_day")
        val ACCOUNTED_STEPS = longPreferencesKey("accounted_steps")
        val AVATAR_ID = intPreferencesKey("avatar_id")
        val AVATAR_REV = intPreferencesKey("avatar_rev")
        val BASELINE_DAY = longPreferencesKey("baseline_day")
        val BASELINE_STEPS = longPreferencesKey("baseline_steps")
        val DAILY_GOAL = intPreferencesKey("daily_goal")
        val ENERGY = doublePreferencesKey("energy")
        val ENERGY_DAY = longPreferencesKey("energy_day")
        val FACTION_KM = stringPreferencesKey("faction_km")
        val GUIDE_SEEN = intPreferencesKey("guide_seen")
        val LANGUAGE = stringPreferencesKey("language")
        val LAST_GOAL_MET_DAY = longPreferencesKey("last_goal_met_day")
        val LOGIN_METHOD = stringPreferencesKey("login_method")
        val RUNNER_UID = stringPreferencesKey("runner_uid")
        val SELECTED_COURSE = longPreferencesKey("selected_course")
        val SNEAKER_LEVEL = intPreferencesKey("sneaker_level")
        val STREAK = intPreferencesKey("streak")
        val TOP_SPEED = doublePreferencesKey("top_speed")
    }

    val avatarId: Flow<Int> = AvatarIdFlow(dataStore.data)
    val avatarRev: Flow<Int> = AvatarRevFlow(dataStore.data)
    val dailyGoal: Flow<Int> = DailyGoalFlow(dataStore.data)
    val energy: Flow<Double> = EnergyFlow(dataStore.data)
    val factionKm: Flow<Map<Faction, Double>> = FactionKmFlow(dataStore.data, this)
    val guideSeen: Flow<Boolean> = GuideSeenFlow(dataStore.data)
    val language: Flow<String> = LanguageFlow(dataStore.data)
    val loginMethod: Flow<String> = LoginMethodFlow(dataStore.data)
    val runnerUid: Flow<String> = RunnerUidFlow(dataStore.data)
    val selectedCourse: Flow<Long> = SelectedCourseFlow(dataStore.data)
    val sneakerLevel: Flow<Int> = SneakerLevelFlow(dataStore.data)
    val streak: Flow<Int> = StreakFlow(dataStore.data)
    val topSpeed: Flow<Double> = TopSpeedFlow(dataStore.data)

    /** Kilometres per faction, stored as "fire=1.5;water=0.25"; unknown names and bad numbers are skipped. */
    fun decodeFactionKm(raw: String?): Map<Faction, Double> =
        raw.orEmpty().split(';').mapNotNull { part ->
            val (id, km) = part.split('=').takeIf { it.size == 2 } ?: return@mapNotNull null
            // Only parts that split into exactly two pieces reach here, so "a=b=c" and the single
            // empty part from a null or empty raw are already dropped; for a duplicate faction the
            // last pair wins, because toMap keeps later pairs.
            val faction = Faction.entries.firstOrNull { it.id == id } ?: return@mapNotNull null
            km.toDoubleOrNull()?.let { faction to it }
        }.toMap()

    private fun encodeFactionKm(km: Map<Faction, Double>): String =
        km.entries.joinToString(";") { (faction, value) -> "${faction.id}=$value" }

    /** Adds a run's kilometres to the faction it was run for. */
    suspend fun addFactionKm(faction: Faction, km: Double) {
        dataStore.edit {
            val current = decodeFactionKm(it[Keys.FACTION_KM])
            // The new kilometres are added to the stored value, or to 0.0 for a faction not yet
            // present: with 1.5 stored and km 2.0 the entry becomes 3.5, and the map plus replaces
            // the old pair.
            it[Keys.FACTION_KM] = encodeFactionKm(current + (faction to (current[faction] ?: 0.0) + km))
        }
    }

    suspend fun addAccountedSteps(steps: Int) {
        // Today's epoch day is taken inside the edit, so the steps are counted against the day
        // current when the write runs.
        dataStore.edit { addAccountedStepsEdit(it, today(), steps) }
    }

    suspend fun raiseAccountedTo(floorValue: Int) {
        dataStore.edit { raiseAccountedToEdit(it, today(), floorValue) }
    }

    suspend fun bumpAvatarRev() {
        dataStore.edit { bumpAvatarRevEdit(it) }
    }

    /** Stores today's energy. */
    suspend fun currentEnergy(value: Double) {
        // Passes today's epoch day along with the value, so the stored energy is tied to the day
        // it was written.
        dataStore.edit { currentEnergyEdit(it, value, today()) }
    }

    /** Gives the runner an id once; a stored one stays. */
    suspend fun ensureRunnerUid(uid: String = UUID.randomUUID().toString()) {
        // The blank check runs inside the edit, so of two concurrent calls only the first writes
        // and the second sees its id; a default uid is still generated on every call, even when it
        // goes unused.
        dataStore.edit { if (it[Keys.RUNNER_UID].isNullOrBlank()) ensureRunnerUidEdit(it, uid) }
    }

    suspend fun recordTopSpeed(kmh: Double) {
        dataStore.edit { recordTopSpeedEdit(it, kmh) }
    }

    suspend fun setAvatarId(id: Int) {
        dataStore.edit { setAvatarIdEdit(it, id) }
    }

    suspend fun setBaseline(day: Long, steps: Long) {
        dataStore.edit { setBaselineEdit(it, day, steps) }
    }

    suspend fun setDailyGoal(goal: Int) {
        dataStore.edit { setDailyGoalEdit(it, goal) }
    }

    /** The daily goal was met on [day]: the streak grows when the day before was met too, else starts again at 1. */
    suspend fun setGoalMet(day: Long = today()) {
        dataStore.edit {
            val last = it[Keys.LAST_GOAL_MET_DAY]
            if (last == day) return@edit
            // Example: with last met day 19000 and streak 4, a call for 19001 gives 5; a call for
            // 19003 instead resets it to 1, and with no stored day the streak starts at 1. A
            // repeat call for the same day returned above and changed nothing.
            val streak = if (last == day - 1) (it[Keys.STREAK] ?: 0) + 1 else 1
            setGoalMetEdit(it, day, streak)
        }
    }

    suspend fun setGuideSeen() {
        dataStore.edit { setGuideSeenEdit(it) }
    }

    suspend fun setLanguage(tag: String) {
        dataStore.edit { setLanguageEdit(it, tag) }
    }

    suspend fun setLoginMethod(method: String) {
        dataStore.edit { setLoginMethodEdit(it, method) }
    }

    suspend fun setSelectedCourse(id: Long) {
        dataStore.edit { setSelectedCourseEdit(it, id) }
    }

    suspend fun setSneakerLevel(level: Int) {
        dataStore.edit { setSneakerLevelEdit(it, level) }
    }

    /**
     * The epoch day in the device's default time zone, so the day rolls over at local midnight.
     */
    private fun today(): Long = LocalDate.now().toEpochDay()
}
