/*
 * Exercises UserPrefs against a real preferences DataStore in a temp file, so each test starts
 * from an empty store. To test the daily rollover without touching the clock, tests write the day
 * keys directly through store.edit and set them to yesterday's epoch day. After each test the
 * scope that owns the DataStore is cancelled and the file is deleted, so no writer outlives the
 * test.
 */
package com.lorvevo.strideup.data

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import com.lorvevo.strideup.data.prefs.UserPrefs
import com.lorvevo.strideup.data.prefs.UserPrefs.Keys
import com.lorvevo.strideup.domain.Faction
import com.lorvevo.strideup.domain.RewardEconomy
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPrefsTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * createTempFile is used only for a unique name; deleting the file at once lets DataStore
     * create it itself and start empty.
     */
    private val file = File.createTempFile("prefs", ".preferences_pb").apply { delete() }
    private val store = PreferenceDataStoreFactory.create(scope = scope) { file }
    private val prefs = UserPrefs(store)
    /**
     * Today as an epoch day, the unit the day keys hold, so today - 1 is yesterday.
     */
    private val today = LocalDate.now().toEpochDay()

    @After
    fun close() {
        scope.cancel()
        file.delete()
    }

    @Test
    fun energyIsKeptForTheDayAndRefillsToTheCapOnANewDay() = runBlocking {
        // With nothing stored, energy reads as the level-one cap.
        assertEquals(RewardEconomy.maxEnergy(1), prefs.energy.first(), 0.0)
        prefs.currentEnergy(2.5)
        assertEquals(2.5, prefs.energy.first(), 0.0)
        // Marking the stored energy as yesterday's makes the next read come back full at the cap
        // and not at 2.5.
        store.edit { it[Keys.ENERGY_DAY] = today - 1 }
        assertEquals(RewardEconomy.maxEnergy(1), prefs.energy.first(), 0.0)
        // The refill cap follows the sneaker level, so level 3 lifts the read to maxEnergy(3).
        prefs.setSneakerLevel(3)
        assertEquals(RewardEconomy.maxEnergy(3), prefs.energy.first(), 0.0)
    }

    @Test
    fun accountedStepsAddUpWithinADayAndStartAgainOnTheNext() = runBlocking {
        prefs.addAccountedSteps(500)
        prefs.addAccountedSteps(120)
        // Raising to 300 is below the 500 + 120 = 620 already counted, so the total stays 620.
        prefs.raiseAccountedTo(300)
        assertEquals(620L, store.data.first()[Keys.ACCOUNTED_STEPS])
        // After the day is moved back, adding 40 starts the count again from zero and does not
        // make it 660.
        store.edit { it[Keys.ACCOUNTED_DAY] = today - 1 }
        prefs.addAccountedSteps(40)
        assertEquals(40L, store.data.first()[Keys.ACCOUNTED_STEPS])
    }

    @Test
    fun topSpeedOnlyRises() = runBlocking {
        prefs.recordTopSpeed(14.2)
        prefs.recordTopSpeed(9.0)
        assertEquals(14.2, prefs.topSpeed.first(), 0.0)
    }

    @Test
    fun streakGrowsOnConsecutiveDaysAndStartsAgainAfterAGap() = runBlocking {
        prefs.setGoalMet(today - 3)
        prefs.setGoalMet(today - 2)
        // A repeated day counts once, so today-3 and today-2 give 2; today then skips today-1 and
        // the streak restarts at 1.
        prefs.setGoalMet(today - 2)
        assertEquals(2, prefs.streak.first())
        prefs.setGoalMet(today)
        assertEquals(1, prefs.streak.first())
    }

    @Test
    fun factionKmRoundTripsAndAddsUp() = runBlocking {
        prefs.addFactionKm(Faction.FIRE, 1.5)
        prefs.addFactionKm(Faction.WIND, 0.25)
        prefs.addFactionKm(Faction.FIRE, 2.0)
        assertEquals(mapOf(Faction.FIRE to 3.5, Faction.WIND to 0.25), prefs.factionKm.first())
        // Decoding is expected to keep only water=2.0: moon=1 and the non-numeric fire=x are
        // dropped.
        assertEquals(mapOf(Faction.WATER to 2.0), prefs.decodeFactionKm("water=2.0;moon=1;fire=x"))
    }

    @Test
    fun runnerUidIsOnlyWrittenWhenNoneIsStored() = runBlocking {
        // Only the first uid is kept, because ensureRunnerUid writes only into an empty slot.
        prefs.ensureRunnerUid("first")
        prefs.ensureRunnerUid("second")
        assertEquals("first", prefs.runnerUid.first())
    }
}
