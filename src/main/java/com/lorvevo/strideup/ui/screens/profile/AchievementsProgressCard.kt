/*
 * Shows a card summarizing achievement progress: one row with a label and an unlocked-versus-total
 * count, then a bar filled to that ratio. The total is read from the achievements state through
 * achievementsOf each time it is needed, while unlockedCount comes from the caller.
 */
package com.lorvevo.strideup.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.Achievement
import com.lorvevo.strideup.ui.components.BarMeter
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.volt

@Composable
internal fun AchievementsProgressCard(unlockedCount: Int, achievements: State<List<Achievement>>) {
    GlowCard(contentPadding = PaddingValues(16.dp), cornerRadius = 9.dp) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(stringResource(R.string.ach_total_progress), color = silver, style = MaterialTheme.typography.bodySmall)
            // Built as a plain string rather than a resource, so the "x / y" form is the same in
            // every locale.
            Text(
                "$unlockedCount / ${achievementsOf(achievements).size}",
                color = volt,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The empty check avoids dividing by zero, which for floats gives NaN or infinity; e.g. 3
        // of 12 unlocked gives 0.25, and an empty list gives 0. No clamping happens here, so an
        // unlockedCount above the total passes a value over 1.
        BarMeter(
            progress = if (achievementsOf(achievements).isEmpty()) 0f else unlockedCount / achievementsOf(achievements).size.toFloat(),
            height = 8.dp,
        )
    }
}
