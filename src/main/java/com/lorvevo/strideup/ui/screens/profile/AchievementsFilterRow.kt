package com.lorvevo.strideup.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.lorvevo.strideup.domain.Achievement
import com.lorvevo.strideup.domain.AchievementGrade
import com.lorvevo.strideup.ui.components.PillChip

/**
 * Horizontal filter row: a header item followed by one chip per
 * [AchievementGrade] tier. Tapping a tier chip toggles the filter —
 * tapping the currently-active tier again clears it. Only one tier
 * can be active at a time.
 *
 * Each tier chip carries the number of unlocked achievements of that
 * grade.
 */
internal class AchievementsFilterRow(
    private val filter: MutableState<String?>,
    private val achievements: State<List<Achievement>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item { AchievementsAllFilterChip(filter) }
        // One chip per enum entry in declaration order. The filter stores the entry's name, and
        // null means no tier is selected.
        items(AchievementGrade.entries.size) { gradeIndex ->
            val grade = AchievementGrade.entries[gradeIndex]
            // Reading achievements.value here ties each count to that state, so counts refresh
            // when the list changes. Only unlocked achievements of this grade are counted.
            PillChip(
                label = grade.label(),
                selected = filter.value == grade.name,
                onClick = {
                    filter.value = if (filter.value == grade.name) null else grade.name
                },
                count = achievements.value.count { it.grade == grade && it.unlocked },
            )
        }
    }
    }
}
