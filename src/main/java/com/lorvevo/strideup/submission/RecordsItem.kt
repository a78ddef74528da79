/*
 * Renders a summary panel for the saved runs: total distance, number of runs and total running
 * time.
 */
package com.lorvevo.strideup.submission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.volt

internal class RecordsItem(
    private val saved: List<DemoRun>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Panel {
            Pill("나의 러닝 체험", true)
            Text(
                km(saved.sumOf { it.km }) + " km",
                color = volt,
                style = MaterialTheme.typography.displaySmall,
            )
            Text(
                saved.size.toString() + "회 기록 · " + (saved.sumOf { it.seconds } / 60).toString() + "분 달렸어요",
                color = silver,
            )
        }
    }
}
