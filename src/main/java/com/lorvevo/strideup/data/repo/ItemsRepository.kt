/*
 * Buys and manages sneakers and boosts, charging each purchase through RewardRepository.spend
 * before any row is written, so a refused spend leaves the database unchanged. Minting, equipping
 * and upgrading keep UserPrefs' sneaker level in step with the equipped sneaker. Boost rows carry
 * an expiry, and only rows whose expiry is after the given time count as active.
 */
package com.lorvevo.strideup.data.repo

import com.lorvevo.strideup.data.local.BoostEntity
import com.lorvevo.strideup.data.local.ItemDao
import com.lorvevo.strideup.data.local.SneakerEntity
import com.lorvevo.strideup.data.prefs.UserPrefs
import com.lorvevo.strideup.domain.BoostType
import com.lorvevo.strideup.domain.Faction
import com.lorvevo.strideup.domain.Rarity
import com.lorvevo.strideup.domain.RewardEconomy
import com.lorvevo.strideup.domain.Sneaker
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Sneakers and boosts, bought with SUP. The equipped sneaker's level sets the energy cap. */
class ItemsRepository(
    private val dao: ItemDao,
    private val rewards: RewardRepository,
    private val prefs: UserPrefs,
    private val random: Random = Random.Default,
) {
    val sneakers: Flow<List<Sneaker>> = dao.observeSneakers().map { rows -> rows.map { it.toSneaker() } }

    fun activeBoosts(now: Long = System.currentTimeMillis()): Flow<List<ActiveBoost>> =
        dao.observeActiveBoosts(now).map { rows -> rows.map { ActiveBoost(BoostType.valueOf(it.type), it.expiresAt) } }

    /** Spends the price for a random sneaker: common 60 %, rare 25 %, epic 12 %, legendary 3 %. Null when short. */
    suspend fun mint(): Sneaker? {
        if (!rewards.spend("SPEND_MINT", RewardEconomy.MINT_PRICE, "mint")) return null
        val roll = random.nextInt(100)
        // Example: a roll of 0 to 59 gives common, 60 to 84 rare, 85 to 96 epic and 97 to 99
        // legendary, which is the 60/25/12/3 split.
        val rarity = when {
            roll < 60 -> Rarity.COMMON
            roll < 85 -> Rarity.RARE
            roll < 97 -> Rarity.EPIC
            else -> Rarity.LEGENDARY
        }
        // The first sneaker ever minted is equipped at once, and the sneaker level is set to its
        // level of 1.
        val first = dao.sneakerCount() == 0
        val entity = SneakerEntity(
            faction = Faction.entries[random.nextInt(Faction.entries.size)].id, rarity = rarity.id,
            variant = random.nextInt(rarity.variantCount), level = 1, equipped = first, mintedAt = System.currentTimeMillis(),
        )
        val id = dao.insert(entity)
        if (first) prefs.setSneakerLevel(1)
        return entity.copy(id = id).toSneaker()
    }

    suspend fun equip(id: Long) {
        // The row is looked up first, so an unknown id changes nothing and the level written comes
        // from the stored row.
        val row = dao.sneaker(id) ?: return
        dao.equipOnly(id)
        prefs.setSneakerLevel(row.level)
    }

    enum class Upgrade { DONE, MAX_LEVEL, NO_BALANCE }

    suspend fun upgrade(id: Long): Upgrade {
        // A missing sneaker also reports NO_BALANCE, since Upgrade has no separate case for it.
        val sneaker = dao.sneaker(id)?.toSneaker() ?: return Upgrade.NO_BALANCE
        if (!sneaker.canUpgrade) return Upgrade.MAX_LEVEL
        if (!rewards.spend("SPEND_UPGRADE", sneaker.upgradeCost, "upgrade")) return Upgrade.NO_BALANCE
        // Read again after the spend; the new level is the earlier read's level plus one.
        val row = dao.sneaker(id)!!.copy(level = sneaker.level + 1)
        dao.update(row)
        if (row.equipped) prefs.setSneakerLevel(row.level)
        return Upgrade.DONE
    }

    /** Buys an hour of [type]; refused while one is active or when the balance is short. */
    suspend fun buyBoost(type: BoostType): PurchaseError? {
        val now = System.currentTimeMillis()
        // A boost past its expiry does not count here, so buying again after it lapses upserts
        // over the expired row.
        if (dao.activeBoost(type.name, now) != null) return PurchaseError.ALREADY_ACTIVE
        if (!rewards.spend("SPEND_BOOST", RewardEconomy.boostPrice(type), type.name)) return PurchaseError.NOT_ENOUGH_BALANCE
        // The expiry is now plus BOOST_HOURS converted to milliseconds.
        dao.upsertBoost(BoostEntity(type.name, now + RewardEconomy.BOOST_HOURS * 3_600_000L))
        return null
    }

    /**
     * first throws if a stored faction or rarity id matches no enum entry.
     */
    private fun SneakerEntity.toSneaker() = Sneaker(
        id, Faction.entries.first { it.id == faction }, Rarity.entries.first { it.id == rarity }, variant, level, equipped,
    )
}
