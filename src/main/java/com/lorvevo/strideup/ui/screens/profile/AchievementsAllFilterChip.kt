/*
 * Draws the "all" filter chip, selected while achievementsFilter yields null for the shared state;
 * tapping it passes null to setAchievementsFilter.
 */
package com.lorvevo.strideup.ui.screens.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.lorvevo.strideup.R
import com.lorvevo.strideup.ui.components.PillChip

@Composable
internal fun AchievementsAllFilterChip(filter: MutableState<String?>) {
    PillChip(
        label = stringResource(R.string.post_cat_all),
        selected = achievementsFilter(filter) == null,
        onClick = { setAchievementsFilter(filter, null) },
    )
}
