/*
 * Exercises the items tab of GameActivity under Robolectric. The setup rule marks the guide seen
 * and credits 400 SUP before launch, below the 500 a mint costs. The helpers read sneakers and
 * credit more through ServiceLocator while the UI is driven by text. Tests check that minting
 * waits for the balance, that a second sneaker can be equipped and upgraded to the top level, and
 * that a boost cannot be bought twice while it runs.
 */
package com.lorvevo.strideup.ui

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lorvevo.strideup.FreshApp
import com.lorvevo.strideup.GuideSeen
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.domain.RewardEconomy
import com.lorvevo.strideup.eventually
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The items tab: minting, the collection, a sneaker's page and the boosts. */
@RunWith(RobolectricTestRunner::class)
class ItemsTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val start = object : GuideSeen() {
        override fun before(): Unit = runBlocking {
            super.before()
            // 400 is short of the 500 mint price, which the first test relies on; runBlocking
            // finishes the credit before the activity starts.
            ServiceLocator.rewardRepository.credit("EARN_WALK", 400.0, "")
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<GameActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun sneakers() = runBlocking { ServiceLocator.itemsRepository.sneakers.first() }
    private fun credit(amount: Double) = runBlocking { ServiceLocator.rewardRepository.credit("EARN_WALK", amount, "") }

    private fun openItems() {
        waitFor("Start a run")
        rule.onNodeWithContentDescription("Items", useUnmergedTree = true).performClick()
        waitFor("Mint a sneaker")
    }

    /**
     * Mints one sneaker and closes the result dialog; the caller must hold at least 500 SUP.
     */
    private fun mint() {
        rule.onNodeWithText("Mint · 500 SUP").performClick()
        waitFor("New sneaker!")
        rule.onNodeWithText("OK").performClick()
    }

    @Test
    fun mintNeedsTheBalanceThenFillsAndFiltersTheCollection() {
        openItems()
        rule.onNodeWithText("Mint · 500 SUP").performClick()
        // With 400 SUP the mint button creates nothing, so the collection is still empty.
        assertEquals(0, sneakers().size)
        credit(700.0)
        // The 400 credited at setup plus 700 gives 1,100.
        waitFor("1,100.00 SUP")
        mint()
        eventually(rule::waitForIdle) { sneakers().size == 1 }
        val minted = sneakers().single()
        assertEquals(true, minted.equipped)
        waitFor("1 owned")
        // Any rarity other than the minted one: filtering by it hides the only card, and a second
        // tap on the same chip clears the filter and brings the card back.
        val other = com.lorvevo.strideup.domain.Rarity.entries.first { it != minted.rarity }
        val label = mapOf("COMMON" to "Common", "RARE" to "Rare", "EPIC" to "Epic", "LEGENDARY" to "Legendary")
        rule.onNodeWithText(label.getValue(other.name)).performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Lv.1").assertDoesNotExist()
        rule.onNodeWithText(label.getValue(other.name)).performClick()
        waitFor("Lv.1")
    }

    @Test
    fun aSneakerIsEquippedAndUpgradedToItsMaximum() {
        // 400 from setup plus 600 pays for two mints at 500 each, and the sum covers every upgrade
        // from level 1 up to MAX_SNEAKER_LEVEL.
        credit(600.0 + (1 until RewardEconomy.MAX_SNEAKER_LEVEL).sumOf { RewardEconomy.upgradeCost(it) })
        openItems()
        mint()
        mint()
        eventually(rule::waitForIdle) { sneakers().size == 2 }
        // The first mint comes out equipped, so the unequipped one is the second.
        val second = sneakers().first { !it.equipped }
        waitFor("2 owned")
        // The newest design comes first; when both copies share a design, the picker lists them.
        rule.onAllNodesWithText("Lv.1", substring = true)[0].performClick()
        rule.waitForIdle()
        if (rule.onAllNodes(hasText("Choose a copy")).fetchSemanticsNodes().isNotEmpty()) {
            rule.onNodeWithText("Lv.1").performClick()
        }
        waitFor("Stats")
        rule.onNodeWithText("Equip").performClick()
        eventually(rule::waitForIdle) { sneakers().first { it.id == second.id }.equipped }
        eventually(rule::waitForIdle) { ShadowToast.getTextOfLatestToast() == "Equipped." }
        // level counts from 0, so each press buys upgradeCost(level + 1): the first moves level 1
        // to 2 for upgradeCost(1); %,.0f groups thousands and drops decimals to match the button
        // text.
        repeat(RewardEconomy.MAX_SNEAKER_LEVEL - 1) { level ->
            waitFor("Upgrade · %,.0f SUP".format(RewardEconomy.upgradeCost(level + 1)))
            rule.onNodeWithText("Upgrade · %,.0f SUP".format(RewardEconomy.upgradeCost(level + 1))).performClick()
        }
        waitFor("Max level")
        // The stored energy must equal maxEnergy at the top level exactly, hence the zero delta.
        assertEquals(RewardEconomy.maxEnergy(RewardEconomy.MAX_SNEAKER_LEVEL), runBlocking { ServiceLocator.userPrefs.energy.first() }, 0.0)
    }

    @Test
    fun aBoostIsBoughtOnceWhileActive() {
        openItems()
        rule.onAllNodesWithText("150 SUP")[0].performClick()
        eventually(rule::waitForIdle) { ShadowToast.getTextOfLatestToast() == "Boost active!" }
        waitFor("min left")
        rule.onAllNodesWithText("150 SUP")[0].performClick()
        eventually(rule::waitForIdle) { ShadowToast.getTextOfLatestToast() == "That boost is already active." }
        // 400 minus one 150 purchase is 250, so the second tap charged nothing.
        assertEquals(250.0, runBlocking { ServiceLocator.rewardRepository.balance.first() }, 1e-9)
    }
}
