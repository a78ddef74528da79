/*
 * Checks the crew and reward repositories that ServiceLocator hands out after it is initialised
 * with the Robolectric application context before each test. The tests expect a second join to add
 * nothing, expect an unknown crew id to be ignored, and expect a spend without balance to be
 * refused while the ledger stays empty.
 */
package com.lorvevo.strideup.data

import androidx.test.core.app.ApplicationProvider
import com.lorvevo.strideup.core.ServiceLocator
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val crews get() = ServiceLocator.crewRepository
    private val rewards get() = ServiceLocator.rewardRepository

    @Before
    fun init() {
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun joiningTwiceCountsOnceAndCrewOfAnswersFromMemory() = runBlocking {
        // Waits for the crew list to load before reading a member count, because crewOf is
        // expected to answer from what is already loaded.
        crews.crews.first { it.isNotEmpty() }
        val before = crews.crewOf("night_runners")!!.memberCount
        crews.join("night_runners")
        crews.join("night_runners")
        // Two joins must raise the count by exactly one, and the joined set must hold the id once.
        crews.crews.first { list -> list.any { it.id == "night_runners" && it.joined } }
        assertEquals(before + 1, crews.crewOf("night_runners")!!.memberCount)
        assertEquals(setOf("night_runners"), crews.joinedCrewIds.first())
        crews.join("no_such_crew")
        assertNull(crews.crewOf("no_such_crew"))
    }

    @Test
    fun spendIsRefusedWithoutBalance() = runBlocking {
        // With nothing earned yet, spending 150 is expected to return false and to write no ledger
        // entry.
        assertFalse(rewards.spend("SPEND_BOOST", 150.0, "boost"))
        assertEquals(emptyList<Double>(), rewards.ledger.first().map { it.amount })
    }
}
