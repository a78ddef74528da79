/*
 * Resolves a sneaker's faction, rarity and variant to a drawable resource id and renders it in
 * Compose. sneakerImageRes is the single lookup: it clamps the variant, then picks from a
 * per-faction, per-rarity list. AllSneakerImages runs every combination through that same lookup
 * once, on first access. SneakerFrame centers SneakerVisual, which draws the looked-up image and
 * falls back to SneakerHero or SneakerArt when the lookup gives null.
 */
package com.lorvevo.strideup.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.Faction
import com.lorvevo.strideup.domain.Rarity
import com.lorvevo.strideup.domain.Sneaker

/**
 * Maps each (faction, rarity, variant) to a drawable resource. The variant is
 * clamped to the rarity's variant range.
 */
fun sneakerImageRes(faction: Faction, rarity: Rarity, variant: Int): Int? {
    // Clamping keeps out-of-range variants on a valid index, e.g. variant 7 with a variantCount of
    // 3 becomes 2 and variant -1 becomes 0; variantCount must be at least 1, since coerceIn throws
    // on an empty range.
    val v = variant.coerceIn(0, rarity.variantCount - 1)
    // Both when expressions are exhaustive over the enums, so adding a Faction or Rarity entry
    // fails to compile until a branch is added here.
    return when (faction) {
        Faction.FIRE -> when (rarity) {
            Rarity.COMMON -> listOf(R.drawable.sneaker_fire_common_0, R.drawable.sneaker_fire_common_1, R.drawable.sneaker_fire_common_2)[v]
            Rarity.RARE -> listOf(R.drawable.sneaker_fire_rare_0, R.drawable.sneaker_fire_rare_1, R.drawable.sneaker_fire_rare_2)[v]
            Rarity.EPIC -> listOf(R.drawable.sneaker_fire_epic_0, R.drawable.sneaker_fire_epic_1, R.drawable.sneaker_fire_epic_2)[v]
            // Legendary lists hold two drawables, so this index stays in bounds only while
            // LEGENDARY.variantCount is at most 2; the other rarities allow up to 3.
            Rarity.LEGENDARY -> listOf(R.drawable.sneaker_fire_legendary_0, R.drawable.sneaker_fire_legendary_1)[v]
        }
        Faction.WATER -> when (rarity) {
            Rarity.COMMON -> listOf(R.drawable.sneaker_water_common_0, R.drawable.sneaker_water_common_1, R.drawable.sneaker_water_common_2)[v]
            Rarity.RARE -> listOf(R.drawable.sneaker_water_rare_0, R.drawable.sneaker_water_rare_1, R.drawable.sneaker_water_rare_2)[v]
            Rarity.EPIC -> listOf(R.drawable.sneaker_water_epic_0, R.drawable.sneaker_water_epic_1, R.drawable.sneaker_water_epic_2)[v]
            Rarity.LEGENDARY -> listOf(R.drawable.sneaker_water_legendary_0, R.drawable.sneaker_water_legendary_1)[v]
        }
        Faction.LIGHTNING -> when (rarity) {
            Rarity.COMMON -> listOf(R.drawable.sneaker_lightning_common_0, R.drawable.sneaker_lightning_common_1, R.drawable.sneaker_lightning_common_2)[v]
            Rarity.RARE -> listOf(R.drawable.sneaker_lightning_rare_0, R.drawable.sneaker_lightning_rare_1, R.drawable.sneaker_lightning_rare_2)[v]
            Rarity.EPIC -> listOf(R.drawable.sneaker_lightning_epic_0, R.drawable.sneaker_lightning_epic_1, R.drawable.sneaker_lightning_epic_2)[v]
            Rarity.LEGENDARY -> listOf(R.drawable.sneaker_lightning_legendary_0, R.drawable.sneaker_lightning_legendary_1)[v]
        }
        Faction.WIND -> when (rarity) {
            Rarity.COMMON -> listOf(R.drawable.sneaker_wind_common_0, R.drawable.sneaker_wind_common_1, R.drawable.sneaker_wind_common_2)[v]
            Rarity.RARE -> listOf(R.drawable.sneaker_wind_rare_0, R.drawable.sneaker_wind_rare_1, R.drawable.sneaker_wind_rare_2)[v]
            Rarity.EPIC -> listOf(R.drawable.sneaker_wind_epic_0, R.drawable.sneaker_wind_epic_1, R.drawable.sneaker_wind_epic_2)[v]
            Rarity.LEGENDARY -> listOf(R.drawable.sneaker_wind_legendary_0, R.drawable.sneaker_wind_legendary_1)[v]
        }
    }
}

/** Every sneaker drawable across all factions, rarities and variants. */
val AllSneakerImages: List<Int> by lazy {
    // Ids are added in enum declaration order: every rarity and variant of the first faction, then
    // the next faction, and so on.
    buildList {
        for (f in Faction.entries) for (r in Rarity.entries) for (v in 0 until r.variantCount) {
            // Null lookups are skipped rather than added, so the list holds only real resource
            // ids.
            sneakerImageRes(f, r, v)?.let { add(it) }
        }
    }
}

/** Centers the sneaker visual in a box; [borderWidth] and [showBorder] are currently unused. */
@Composable
fun SneakerFrame(
    sneaker: Sneaker,
    modifier: Modifier = Modifier,
    borderWidth: Dp = 14.dp,
    hero: Boolean = false,
    showBorder: Boolean = true,
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // fillMaxSize lets the visual take the whole box, and ContentScale.Fit keeps its aspect
        // ratio inside that size.
        SneakerVisual(sneaker, Modifier.fillMaxSize(), hero = hero, scale = ContentScale.Fit)
    }
}

/** Renders the drawable for this sneaker when one exists, else a vector fallback. */
@Composable
fun SneakerVisual(sneaker: Sneaker, modifier: Modifier = Modifier, hero: Boolean = false, scale: ContentScale = ContentScale.Fit) {
    // A non-null id means a drawable exists; only the fallback path uses hero, to choose between
    // the two vector composables.
    val res = sneakerImageRes(sneaker.faction, sneaker.rarity, sneaker.variant)
    if (res != null) {
        Image(painterResource(res), contentDescription = null, modifier = modifier, contentScale = scale)
    } else if (hero) {
        SneakerHero(sneaker, modifier)
    } else {
        SneakerArt(sneaker, modifier)
    }
}
