package com.lorvevo.strideup.data

import androidx.test.core.app.ApplicationProvider
import com.lorvevo.strideup.core.ServiceLocator
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val crews get() = ServiceLocator.crewRepository
    private val rewards get() = ServiceLocator.rewardRepository
    private val notifications get() = ServiceLocator.notificationRepository

    @Before
    fun init() {
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun joiningTwiceCountsOnceAndCrewOfAnswersFromMemory() = runBlocking {
        crews.crews.first { it.isNotEmpty() }
        val before = crews.crewOf("night_runners")!!.memberCount
        crews.join("night_runners")
        crews.join("night_runners")
        crews.crews.first { list -> list.any { it.id == "night_runners" && it.joined } }
        assertEquals(before + 1, crews.crewOf("night_runners")!!.memberCount)
        assertEquals(setOf("night_runners"), crews.joinedCrewIds.first())
        crews.join("no_such_crew")
        assertNull(crews.crewOf("no_such_crew"))
    }

    @Test
    fun spendIsRefusedWithoutBalance() = runBlocking {
        assertFalse(rewards.spend("SPEND_MINT", 500.0, "mint"))
        rewards.credit("EARN_WALK", 600.0, "walk")
        assertTrue(rewards.spend("SPEND_MINT", 500.0, "mint"))
        assertFalse(rewards.spend("SPEND_MINT", 500.0, "mint"))
        assertEquals(100.0, rewards.balance.first(), 1e-9)
        assertEquals(listOf(-500.0, 600.0), rewards.ledger.first().map { it.amount })
    }

    @Test
    fun welcomeSeedsOnlyIntoAnEmptyListAndItsRewardIsCreditedOnce() = runBlocking {
        notifications.seedWelcome()
        notifications.seedWelcome()
        val seeded = notifications.notifications().first()
        assertEquals(listOf("PARTY_INVITE", "CREW_INVITE", "EVENT_REWARD"), seeded.map { it.type })
        val reward = seeded.first { it.type == "EVENT_REWARD" }
        // The shown row is stale after the first claim: the second tap must still pay nothing.
        notifications.claimEventReward(reward)
        notifications.claimEventReward(reward)
        assertEquals(30.0, rewards.balance.first(), 1e-9)
    }

    @Test
    fun clearAllKeepsPendingInvitesAndZeroesTheUnreadCount() = runBlocking {
        notifications.seedWelcome()
        val crewInvite = notifications.notifications().first().first { it.type == "CREW_INVITE" }
        notifications.acceptCrewInvite(crewInvite, crews)
        notifications.clearAll()
        assertEquals(listOf("PARTY_INVITE", "EVENT_REWARD"), notifications.notifications().first().map { it.type })
        assertEquals(0, notifications.unreadCount.first())
        assertEquals(setOf("night_runners"), crews.joinedCrewIds.first())
    }
}
