/*
 * Draws the top bar of the full achievements screen: a back button that calls onBack, then a title
 * and a progress line stacked beside it. The progress line pairs the caller-supplied unlockedCount
 * with the size of the list read from the achievements state through achievementsOf, so the
 * unlocked figure comes from outside while the total is taken here.
 */
package com.lorvevo.strideup.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.Achievement
import com.lorvevo.strideup.ui.components.DarkIconButton
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.snow

@Composable
internal fun AchievementsHeader(onBack: () -> Unit, unlockedCount: Int, achievements: State<List<Achievement>>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button comes first in the row, so it sits at the start edge; the auto-mirrored arrow
        // flips in right-to-left layouts.
        DarkIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back), onBack)
        // Weight 1 gives the text column all width left after the button and spacing, so the title
        // cannot push the row wider than the screen.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                stringResource(R.string.ach_all_title),
                color = snow,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = (-0.5).sp,
            )
            // Both numbers go into ach_progress as format arguments in this order, e.g. 3 unlocked
            // of 10 passes 3 then 10; unlockedCount is not compared with the total.
            Text(
                stringResource(R.string.ach_progress, unlockedCount, achievementsOf(achievements).size),
                color = silver,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
