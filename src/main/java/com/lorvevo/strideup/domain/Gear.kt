package com.lorvevo.strideup.domain

/** The four factions; [accent] is an ARGB colour. */
enum class Faction(val id: String, val accent: Long, val displayName: String) {
    FIRE("fire", 0xFFFF5A36, "Fire"),
    WATER("water", 0xFF3AA8FF, "Water"),
    LIGHTNING("lightning", 0xFFFFD400, "Lightning"),
    WIND("wind", 0xFF37D67A, "Wind"),
}

/** Sneaker rarities; [variantCount] matches the sneaker_* drawables of each rarity. */
enum class Rarity(val id: String, val variantCount: Int) {
    COMMON("common", 3),
    RARE("rare", 3),
    EPIC("epic", 3),
    LEGENDARY("legendary", 2),
}

/** An owned sneaker. Copies of one design (faction, rarity, variant) share a [slotKey]. */
data class Sneaker(
    val id: Long,
    val faction: Faction,
    val rarity: Rarity,
    val variant: Int,
    val level: Int = 1,
    val equipped: Boolean = false,
) {
    val slotKey: String get() = "${faction.id}_${rarity.id}_$variant"
    val canUpgrade: Boolean get() = level < RewardEconomy.MAX_SNEAKER_LEVEL
    val upgradeCost: Double get() = RewardEconomy.upgradeCost(level)
}

/** Boosts that can be bought with SUP for a while. */
enum class BoostType { XP, ENERGY, SHIELD }
