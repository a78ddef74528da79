/*
 * Fills a statistics card with two rows of two icon-labelled stat cells, then a divider and a
 * footer row showing the lifetime step total. The function extends ColumnScope, so it must run
 * inside a Column, which stacks the three rows vertically. All numbers are turned into text here
 * with String.format, which uses the default locale.
 */
package com.lorvevo.strideup.ui.screens.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvevo.strideup.R
import com.lorvevo.strideup.ui.components.Eyebrow
import com.lorvevo.strideup.ui.components.HairlineDivider
import com.lorvevo.strideup.ui.components.StatCell
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow

@Composable
internal fun ColumnScope.StatGridCardContent(
    dailyAvg: Long,
    bestDay: Int,
    goalRate: Int,
    monthKm: Double,
    lifetimeSteps: Long,
) {
    // Top alignment keeps both cells flush at the top even if one label wraps to more lines.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // "%,d" adds locale grouping separators, so 12345 shows as "12,345" in an English locale.
        StatCell(Icons.Filled.TrendingUp, stringResource(R.string.analytics_daily_avg),
            "%,d".format(dailyAvg))
        StatCell(Icons.Filled.EmojiEvents, stringResource(R.string.analytics_best_day),
            "%,d".format(bestDay))
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The rate is shown as given, with no rounding or clamping: 85 becomes "85%".
        StatCell(Icons.Filled.CheckCircle, stringResource(R.string.analytics_goal_rate),
            "$goalRate%")
        // Two decimals are kept, so 3.456 renders as "3.46 km".
        StatCell(Icons.Filled.LocationOn, stringResource(R.string.stat_distance),
            "%.2f km".format(monthKm))
    }
    HairlineDivider()
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Eyebrow(stringResource(R.string.analytics_all))
        // The weighted spacer takes all leftover width, pushing the number and suffix to the right
        // edge.
        Spacer(Modifier.weight(1f))
        Text("%,d".format(lifetimeSteps), color = snow, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.width(5.dp))
        Text(stringResource(R.string.goal_steps_suffix), color = slate, fontSize = 11.sp)
    }
}
