/*
 * Lays out the text of the user's own ranking card inside a column. A small caption comes first,
 * then a row with the rank number and the board-specific value, then a count of runners. The
 * caller must supply the ColumnScope, as the GlowCard in RankingMyPositionItem does.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.RankBoard
import com.lorvevo.strideup.domain.RankEntry
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt

internal class RankingMyPositionCardContent(
    private val entries: List<RankEntry>,
    private val entry: RankEntry,
    private val board: RankBoard,
) {
    @Composable
    fun ColumnScope.Body() {
        Text(stringResource(R.string.rank_my_position), color = slate, fontSize = 10.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        // SpaceBetween pushes the rank to the left edge and the value to the right. Bottom
        // alignment sets the 16sp value level with the foot of the 32sp rank.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom) {
            // The rank is shown as stored with a # prefix, so rank 7 renders as "#7".
            Text("#${entry.rank}", color = volt, fontSize = 32.sp, fontWeight = FontWeight.Black,
                letterSpacing = (-1.5).sp)
            // valueLabel receives the board, so the figure shown for the same entry depends on
            // which board is selected.
            Text(valueLabel(entry, board), color = snow, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // The runner total is the size of the entries list passed in, not a number taken from the
        // entry itself.
        Text(stringResource(R.string.rank_total_runners, entries.size), color = silver, fontSize = 11.sp)
    }
}
