/*
 * Drives the items tab and the sneaker detail screen through the same ViewModel type.
 * ItemsViewModel exposes the balance, the owned sneakers, the sneakers grouped by slot and the
 * active boosts as eagerly shared state flows. It turns mint, equip, upgrade and boost purchases
 * into repository calls and posts each outcome as a string resource on message. Both screens call
 * Toasts, which shows that message and resets it. ItemsScreen also opens dialogs driven by minted
 * and by the slot saved in copiesFor, while the filters and the open dialog live in
 * rememberSaveable state on the screen.
 */
package com.lorvevo.strideup.ui.screens.items

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorvevo.strideup.R
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.data.repo.ActiveBoost
import com.lorvevo.strideup.data.repo.ItemsRepository
import com.lorvevo.strideup.data.repo.PurchaseError
import com.lorvevo.strideup.domain.BoostType
import com.lorvevo.strideup.domain.Faction
import com.lorvevo.strideup.domain.Rarity
import com.lorvevo.strideup.domain.RewardEconomy
import com.lorvevo.strideup.domain.Sneaker
import com.lorvevo.strideup.ui.components.DarkIconButton
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.PillChip
import com.lorvevo.strideup.ui.components.SectionHeader
import com.lorvevo.strideup.ui.components.SneakerFrame
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Copies of one design: the one shown for the group and how many there are. */
data class SneakerGroup(val representative: Sneaker, val count: Int)

/**
 * Takes the repository as a constructor argument; Factory supplies the one from ServiceLocator.
 */
class ItemsViewModel(private val items: ItemsRepository) : ViewModel() {
    /**
     * Eager sharing: each flow is collected from construction until viewModelScope is cancelled
     * and shows its initial value until the first emission.
     */
    private fun <T> kotlinx.coroutines.flow.Flow<T>.state(initial: T) = stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    val balance: StateFlow<Double> = ServiceLocator.rewardRepository.balance.state(0.0)
    val sneakers: StateFlow<List<Sneaker>> = items.sneakers.state(emptyList())

    /** The equipped copy stands for its group; otherwise the highest level. */
    val groups: StateFlow<List<SneakerGroup>> = items.sneakers.map { all ->
        all.groupBy { it.slotKey }.values.map { copies ->
            SneakerGroup(copies.firstOrNull { it.equipped } ?: copies.maxBy { it.level }, copies.size)
        }
    }.state(emptyList())
    /**
     * Active boosts as the repository reports them; the screen matches each BoostType to the first
     * entry of that type.
     */
    val boosts: StateFlow<List<ActiveBoost>> = items.activeBoosts().state(emptyList())

    /** The last minted sneaker, until its result is closed. */
    val minted = MutableStateFlow<Sneaker?>(null)
    /**
     * Holds a string resource id for the next toast; Toasts sets it back to null after showing it.
     */
    val message = MutableStateFlow<Int?>(null)

    /**
     * A null result from items.mint is shown as a lack of balance; any returned sneaker goes to
     * minted, which opens the result dialog.
     */
    fun mint() = viewModelScope.launch {
        val sneaker = items.mint()
        if (sneaker == null) message.value = R.string.toast_no_balance else minted.value = sneaker
    }

    /**
     * Posts toast_equipped once equip returns, whatever the repository did with the id.
     */
    fun equip(id: Long) = viewModelScope.launch {
        items.equip(id)
        message.value = R.string.toast_equipped
    }

    /**
     * Each Upgrade outcome maps to its own toast. The when has no else branch, so a new enum value
     * has to be added here before it compiles.
     */
    fun upgrade(id: Long) = viewModelScope.launch {
        message.value = when (items.upgrade(id)) {
            ItemsRepository.Upgrade.DONE -> R.string.toast_upgraded
            ItemsRepository.Upgrade.MAX_LEVEL -> R.string.toast_max_level
            ItemsRepository.Upgrade.NO_BALANCE -> R.string.toast_no_balance
        }
    }

    /**
     * buyBoost returns null on success and a PurchaseError otherwise, and both map to a toast.
     */
    fun buyBoost(type: BoostType) = viewModelScope.launch {
        message.value = when (items.buyBoost(type)) {
            null -> R.string.toast_boost_bought
            PurchaseError.ALREADY_ACTIVE -> R.string.toast_boost_active
            PurchaseError.NOT_ENOUGH_BALANCE -> R.string.toast_no_balance
        }
    }

    companion object {
        val Factory = viewModelFactory { initializer { ItemsViewModel(ServiceLocator.itemsRepository) } }
    }
}

/**
 * Shared by both screens: it shows the pending message as a short toast and then clears it, so the
 * same id can be posted again. The null that follows relaunches the effect without a toast.
 */
@Composable
private fun Toasts(viewModel: ItemsViewModel) {
    val context = LocalContext.current
    val message by viewModel.message.collectAsStateWithLifecycle()
    LaunchedEffect(message) {
        message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
        viewModel.message.value = null
    }
}

/**
 * This mapper and the three below it are exhaustive when expressions over their enums, so a new
 * entry needs a label resource here before it compiles.
 */
private fun rarityLabel(r: Rarity) = when (r) {
    Rarity.COMMON -> R.string.rarity_common
    Rarity.RARE -> R.string.rarity_rare
    Rarity.EPIC -> R.string.rarity_epic
    Rarity.LEGENDARY -> R.string.rarity_legendary
}

private fun factionLabel(f: Faction) = when (f) {
    Faction.FIRE -> R.string.faction_fire
    Faction.WATER -> R.string.faction_water
    Faction.LIGHTNING -> R.string.faction_lightning
    Faction.WIND -> R.string.faction_wind
}

private fun boostTitle(t: BoostType) = when (t) {
    BoostType.XP -> R.string.boost_xp_title
    BoostType.ENERGY -> R.string.boost_energy_title
    BoostType.SHIELD -> R.string.boost_shield_title
}

private fun boostDesc(t: BoostType) = when (t) {
    BoostType.XP -> R.string.boost_xp_desc
    BoostType.ENERGY -> R.string.boost_energy_desc
    BoostType.SHIELD -> R.string.boost_shield_desc
}

/** The items tab: mint, the collection with its filters, and the boosts. */
@Composable
fun ItemsScreen(onOpenSneaker: (Long) -> Unit, viewModel: ItemsViewModel = viewModel(factory = ItemsViewModel.Factory)) {
    val balance = viewModel.balance.collectAsStateWithLifecycle()
    val groups = viewModel.groups.collectAsStateWithLifecycle()
    val sneakers by viewModel.sneakers.collectAsStateWithLifecycle()
    val boosts by viewModel.boosts.collectAsStateWithLifecycle()
    val minted by viewModel.minted.collectAsStateWithLifecycle()
    // Each filter stores the enum's id string, which rememberSaveable can save; null means no
    // filter for that dimension.
    val rarityFilter = rememberSaveable { mutableStateOf<String?>(null) }
    val factionFilter = rememberSaveable { mutableStateOf<String?>(null) }
    // Slot key whose copies dialog is open, or null while the dialog is closed.
    val copiesFor = rememberSaveable { mutableStateOf<String?>(null) }
    Toasts(viewModel)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.tab_items), Modifier.weight(1f), color = snow, fontSize = 22.sp, fontWeight = FontWeight.Black)
                // balance is kept as a State object; it is read here and also handed to
                // MintCardItem.
                Text("%,.2f SUP".format(balance.value), color = volt, fontWeight = FontWeight.Bold)
            }
        }
        item { MintCardItem(viewModel, balance) }
        item { SectionHeader(stringResource(R.string.items_collection), trailing = stringResource(R.string.items_owned, sneakers.size)) }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(Rarity.entries.size) { i ->
                    val r = Rarity.entries[i]
                    // Tapping the selected chip clears the filter and tapping another replaces it.
                    // The rarity and faction filters are independent of each other.
                    PillChip(stringResource(rarityLabel(r)), rarityFilter.value == r.id,
                        { rarityFilter.value = if (rarityFilter.value == r.id) null else r.id })
                }
                items(Faction.entries.size) { i ->
                    val f = Faction.entries[i]
                    PillChip(stringResource(factionLabel(f)), factionFilter.value == f.id,
                        { factionFilter.value = if (factionFilter.value == f.id) null else f.id })
                }
            }
        }
        // Receives the State holders themselves, so the section reads and writes the filters and
        // copiesFor directly.
        item { CollectionSection(groups, rarityFilter, factionFilter, onOpenSneaker, copiesFor) }
        item { SectionHeader(stringResource(R.string.items_boosts)) }
        BoostType.entries.forEach { type ->
            item {
                // If a boost of this type is active, the card is highlighted and shows its time
                // left.
                val active = boosts.firstOrNull { it.type == type }
                GlowCard(highlighted = active != null) {
                    Text(stringResource(boostTitle(type)), color = snow, fontWeight = FontWeight.Bold)
                    Text(stringResource(boostDesc(type)), color = silver, fontSize = 12.sp)
                    if (active != null) {
                        // Whole minutes left, truncated and computed when the card composes:
                        // 150,000 ms left shows 2.
                        Text(stringResource(R.string.boost_time_left, (active.expiresAt - System.currentTimeMillis()) / 60_000),
                            color = volt, fontSize = 12.sp)
                    }
                    // The buy button is shown whether or not a boost is active, and the
                    // repository's answer decides the toast. The price is grouped with no
                    // decimals, so 1500.0 shows as 1,500.
                    VoltButton(stringResource(R.string.price_sup, "%,.0f".format(RewardEconomy.boostPrice(type))),
                        { viewModel.buyBoost(type) }, Modifier.fillMaxWidth())
                }
            }
        }
    }
    // Lists every owned copy with that slot key; choosing one closes the dialog before navigating
    // to it.
    copiesFor.value?.let { slot ->
        AlertDialog(
            onDismissRequest = { copiesFor.value = null },
            confirmButton = { TextButton(onClick = { copiesFor.value = null }) { Text(stringResource(R.string.common_close)) } },
            title = { Text(stringResource(R.string.items_my_gear)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each label is Lv. followed by the level, plus the equipped text for the
                    // equipped copy.
                    sneakers.filter { it.slotKey == slot }.forEach { copy ->
                        TextButton(onClick = {
                            copiesFor.value = null
                            onOpenSneaker(copy.id)
                        }) { Text("Lv.${copy.level}" + if (copy.equipped) " · " + stringResource(R.string.items_equipped) else "") }
                    }
                }
            },
        )
    }
    // Dismissing the dialog or tapping OK sets minted to null in the ViewModel, which closes the
    // dialog.
    minted?.let { sneaker ->
        AlertDialog(
            onDismissRequest = { viewModel.minted.value = null },
            confirmButton = { TextButton(onClick = { viewModel.minted.value = null }) { Text(stringResource(R.string.common_ok)) } },
            title = { Text(stringResource(R.string.mint_result_title)) },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    SneakerFrame(sneaker, Modifier.size(120.dp))
                    Text(stringResource(rarityLabel(sneaker.rarity)) + " · " + stringResource(factionLabel(sneaker.faction)), color = snow)
                }
            },
        )
    }
}

/** One sneaker: its image, stats and actions. */
@Composable
fun SneakerDetailScreen(itemId: Long, onBack: () -> Unit, viewModel: ItemsViewModel = viewModel(factory = ItemsViewModel.Factory)) {
    // Gets its ViewModel through viewModel with the same factory, so it reads the same repository
    // flows as the items tab.
    val sneakers by viewModel.sneakers.collectAsStateWithLifecycle()
    val balance = viewModel.balance.collectAsStateWithLifecycle()
    // Until the list holds itemId, including before the first emission, the header text is empty
    // and no detail items are emitted.
    val sneaker = sneakers.firstOrNull { it.id == itemId }
    Toasts(viewModel)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DarkIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back), onBack)
                Text(sneaker?.let { stringResource(rarityLabel(it.rarity)) + " · " + stringResource(factionLabel(it.faction)) }.orEmpty(),
                    color = snow, fontSize = 20.sp, fontWeight = FontWeight.Black)
            }
        }
        if (sneaker != null) {
            item { SneakerFrame(sneaker, Modifier.fillMaxWidth().size(220.dp), hero = true) }
            item {
                GlowCard {
                    Text(stringResource(R.string.sneaker_stats), color = snow, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.profile_sneaker_level, sneaker.level), color = silver)
                    // Shows the max energy for this sneaker's level with no decimals.
                    Text(stringResource(R.string.sneaker_energy_saving) + " · " + "%.0f".format(RewardEconomy.maxEnergy(sneaker.level)),
                        color = slate, fontSize = 12.sp)
                }
            }
            item { SneakerGlowItem(sneaker, viewModel, balance) }
            // Passes the shared top-level lambda as the item content, so every recomposition uses
            // the same instance.
            item(content = sneakerAboutCompactCard)
        }
    }
}
