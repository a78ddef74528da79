/*
 * Computes and displays achievements. achievementGoals lists five goal thresholds for each
 * category, and achievements() expands every category into one Achievement per AchievementGrade,
 * pairing the runner's figure with that grade's goal. AchievementsViewModel combines steps,
 * sessions, streak, sneaker level, crews, posts, ledger and sneakers into those figures.
 * AchievementsScreen collects the list, counts the unlocked ones, filters by grade name and lays
 * the tiles out two per row. Grades index into the goal lists by position, so each list needs at
 * least as many entries as AchievementGrade has.
 */
package com.lorvevo.strideup.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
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
import com.lorvevo.strideup.domain.Achievement
import com.lorvevo.strideup.domain.AchievementGrade
import com.lorvevo.strideup.ui.components.BarMeter
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** The goal of each grade, per category. */
internal val achievementGoals: Map<String, List<Double>> = linkedMapOf(
    "steps" to listOf(10_000.0, 50_000.0, 200_000.0, 500_000.0, 1_000_000.0),
    "distance" to listOf(5.0, 25.0, 100.0, 250.0, 500.0),
    "streak" to listOf(3.0, 7.0, 14.0, 30.0, 100.0),
    "sessions" to listOf(1.0, 10.0, 50.0, 100.0, 300.0),
    "collection" to listOf(1.0, 3.0, 6.0, 11.0, 20.0),
    "level" to listOf(2.0, 4.0, 6.0, 8.0, 10.0),
    "crew" to listOf(1.0, 2.0, 3.0, 4.0, 5.0),
    "post" to listOf(1.0, 5.0, 20.0, 50.0, 100.0),
    "party" to listOf(1.0, 5.0, 20.0, 50.0, 100.0),
    "event" to listOf(1.0, 2.0, 3.0, 4.0, 5.0),
    "mint" to listOf(1.0, 5.0, 10.0, 25.0, 50.0),
    "upgrade" to listOf(1.0, 5.0, 10.0, 25.0, 50.0),
    "sup" to listOf(10.0, 100.0, 500.0, 2_000.0, 10_000.0),
)

/** Every grade of every category, worked out from the runner's own figures ([figures] by category). */
internal fun achievements(figures: Map<String, Double>): List<Achievement> = achievementGoals.flatMap { (category, goals) ->
    AchievementGrade.entries.mapIndexed { i, grade -> Achievement(category, grade, figures[category] ?: 0.0, goals[i]) }
}

/**
 * Reads the database, prefs and repositories from ServiceLocator, so the factory needs no
 * arguments.
 */
class AchievementsViewModel : ViewModel() {
    private val db = ServiceLocator.database
    private val prefs = ServiceLocator.userPrefs

    /**
     * combine's typed overloads take at most five flows, so the last four sources are nested into
     * a Triple of (crews, posts, Pair(ledger, sneakers)) and destructured in the lambda.
     * Long.MIN_VALUE and Int.MAX_VALUE ask for every day and every session. Until the first
     * combined value, the list is built from an empty map, so every figure is 0.0.
     */
    val achievements: StateFlow<List<Achievement>> = combine(
        db.dailyStepsDao().observeStepsSince(Long.MIN_VALUE),
        db.walkSessionDao().observeRecent(Int.MAX_VALUE),
        prefs.streak,
        prefs.sneakerLevel,
        combine(
            ServiceLocator.crewRepository.joinedCrewIds, ServiceLocator.crewRepository.posts,
            combine(ServiceLocator.rewardRepository.ledger, ServiceLocator.itemsRepository.sneakers, ::Pair),
        ) { a, b, c -> Triple(a, b, c) },
    ) { steps, sessions, streak, level, (crews, posts, ledgerAndSneakers) ->
        val (ledger, sneakers) = ledgerAndSneakers
        // distance sums distanceKm over all sessions, and party counts sessions with more than one
        // member. sup adds only positive ledger amounts, so spending never lowers it: entries +50,
        // -20 and +30 give 80.
        achievements(
            mapOf(
                "steps" to steps.toDouble(),
                "distance" to sessions.sumOf { it.distanceKm },
                "streak" to streak.toDouble(),
                "sessions" to sessions.size.toDouble(),
                "collection" to sneakers.size.toDouble(),
                "level" to level.toDouble(),
                "crew" to crews.size.toDouble(),
                "post" to posts.count { it.mine }.toDouble(),
                "party" to sessions.count { it.partySize > 1 }.toDouble(),
                "event" to ledger.count { it.kind == "EARN_EVENT" }.toDouble(),
                "mint" to ledger.count { it.kind == "SPEND_MINT" }.toDouble(),
                "upgrade" to ledger.count { it.kind == "SPEND_UPGRADE" }.toDouble(),
                "sup" to ledger.filter { it.amount > 0 }.sumOf { it.amount },
            )
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, achievements(emptyMap()))

    /**
     * Builds the ViewModel with no arguments, since it takes everything from ServiceLocator.
     */
    companion object {
        val Factory = viewModelFactory { initializer { AchievementsViewModel() } }
    }
}

/**
 * Read and write the saved grade filter, which holds a grade name or null for all grades.
 */
internal fun achievementsFilter(filter: MutableState<String?>): String? = filter.value
internal fun setAchievementsFilter(filter: MutableState<String?>, value: String?) {
    filter.value = value
}
/**
 * Reads the current achievement list from the collected state.
 */
internal fun achievementsOf(achievements: State<List<Achievement>>): List<Achievement> = achievements.value

/**
 * Maps a category to its title string; any category not listed, "sup" included, gets the sup
 * title.
 */
private fun categoryTitle(category: String) = when (category) {
    "steps" -> R.string.ach_cat_steps
    "distance" -> R.string.ach_cat_distance
    "streak" -> R.string.ach_cat_streak
    "sessions" -> R.string.ach_cat_sessions
    "collection" -> R.string.ach_cat_collection
    "level" -> R.string.ach_cat_level
    "crew" -> R.string.ach_cat_crew
    "post" -> R.string.ach_cat_post
    "party" -> R.string.ach_cat_party
    "event" -> R.string.ach_cat_event
    "mint" -> R.string.ach_cat_mint
    "upgrade" -> R.string.ach_cat_upgrade
    else -> R.string.ach_cat_sup
}

/**
 * Maps a category to its goal text the same way, with the same sup fallback.
 */
private fun categoryGoal(category: String) = when (category) {
    "steps" -> R.string.ach_goal_steps
    "distance" -> R.string.ach_goal_distance
    "streak" -> R.string.ach_goal_streak
    "sessions" -> R.string.ach_goal_sessions
    "collection" -> R.string.ach_goal_collection
    "level" -> R.string.ach_goal_level
    "crew" -> R.string.ach_goal_crew
    "post" -> R.string.ach_goal_post
    "party" -> R.string.ach_goal_party
    "event" -> R.string.ach_goal_event
    "mint" -> R.string.ach_goal_mint
    "upgrade" -> R.string.ach_goal_upgrade
    else -> R.string.ach_goal_sup
}

@Composable
internal fun AchievementTile(item: Achievement, modifier: Modifier = Modifier) {
    // The card is highlighted only when this grade is unlocked.
    GlowCard(modifier, contentPadding = PaddingValues(14.dp), spacing = 6.dp, highlighted = item.unlocked) {
        Text(item.grade.label(), color = if (item.unlocked) volt else slate, fontSize = 10.sp, fontWeight = FontWeight.Black)
        Text(stringResource(categoryTitle(item.category)), color = snow, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Shows the goal as a whole number with grouping: 1000000.0 becomes "1,000,000" in an
        // English locale.
        Text(stringResource(categoryGoal(item.category), "%,.0f".format(item.goal)), color = silver, fontSize = 11.sp)
        BarMeter(item.progress, height = 5.dp)
        if (!item.unlocked) Text(stringResource(R.string.ach_locked), color = slate, fontSize = 10.sp)
    }
}

/** The achievements by grade, with the overall progress. */
@Composable
fun AchievementsScreen(onBack: () -> Unit, viewModel: AchievementsViewModel = viewModel(factory = AchievementsViewModel.Factory)) {
    val achievements = viewModel.achievements.collectAsStateWithLifecycle()
    val filter = rememberSaveable { mutableStateOf<String?>(null) }
    // Counts unlocked achievements across every grade, whatever the filter.
    val unlocked = achievements.value.count { it.unlocked }
    // Matches the saved filter against the grade's enum name; null keeps everything.
    val visible = achievements.value.filter { filter.value == null || it.grade.name == filter.value }
    val filterRow = AchievementsFilterRow(filter, achievements)
    val pairRow = AchievementPairRow(visible)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { AchievementsHeader(onBack, unlocked, achievements) }
        item { AchievementsProgressCard(unlocked, achievements) }
        item { filterRow(this) }
        // One row per pair, rounded up: 5 visible achievements give 3 rows, the last holding one
        // tile.
        items((visible.size + 1) / 2) { pairRow(this, it) }
    }
}
