/*
 * Draws the inside of a run warning card: a row with a warning icon and a title, then a smaller
 * body line below it. One boolean chooses between the voided and flagged variants and drives the
 * icon tint, the title and the body together. Only the flagged body reads the session, using its
 * flaggedSegments count as the format argument, so reading session.value there makes that text
 * recompose when the count changes.
 */
package com.lorvevo.strideup.ui.screens.walk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvevo.strideup.R
import com.lorvevo.strideup.service.WalkSessionState
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.snow

internal class RunScreenGlowCardContent(
    private val voided: Boolean,
    private val session: State<WalkSessionState>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // scope.run makes the caller's ColumnScope the receiver, so the column supplied by the
        // caller stacks the Row and the body Text.
        scope.run {
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = Color(if (voided) 0xFFFF6B4A else 0xFFFFC24F),
                )
                Text(
                    text = stringResource(
                        if (voided) R.string.run_void_title else R.string.run_flagged_title,
                    ),
                    color = snow,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            Text(
                text = if (voided) {
                    stringResource(R.string.run_void_body)
                } else {
                    stringResource(R.string.run_flagged_body, session.value.flaggedSegments)
                },
                color = silver,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
}
