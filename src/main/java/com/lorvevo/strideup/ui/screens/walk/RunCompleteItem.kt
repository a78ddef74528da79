/*
 * Builds the card shown in a lazy list once a walk run ends. It is driven by the `points` argument
 * and by whatever `session` holds when it is read. The card shows the SUP total, then either the
 * void notice or the rewarded step counts with an optional top speed, then a crew boost line. An
 * OK button hands dismissal back to the view model.
 */
package com.lorvevo.strideup.ui.screens.walk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.RewardEconomy
import com.lorvevo.strideup.domain.RunVerdict
import com.lorvevo.strideup.service.WalkSessionState
import com.lorvevo.strideup.ui.components.GhostButton
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.HairlineDivider
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt

/**
 * `session` is read through `.value` during composition, so the card recomposes whenever that
 * State changes. The SUP figure comes from `points`, not from the session.
 */
@Composable
internal fun LazyItemScope.runCompleteCard(
    viewModel: WalkViewModel,
    points: Double,
    session: State<WalkSessionState>,
) {
    GlowCard(
        contentPadding = PaddingValues(22.dp),
        spacing = 11.dp,
        glow = true,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // 완주 요약: 이번 런에서 적립한 SUP.
            Text(
                stringResource(R.string.run_complete),
                color = snow,
                style = MaterialTheme.typography.titleMedium,
            )
            Row(verticalAlignment = Alignment.Bottom) {
                // Formats with two decimals in the default locale, e.g. 3.5 becomes "+3.50".
                Text(
                    "+%.2f".format(points),
                    color = volt,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-1.5).sp,
                )
                Spacer(Modifier.width(7.dp))
                // The Row aligns children by their bottom edge, so the 8dp bottom padding lifts
                // the small unit label off the bottom of the 40sp figure.
                Text(
                    "SUP",
                    color = volt.copy(alpha = .8f),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            HairlineDivider()
            // Only a VOID verdict swaps the reward details for the void message. Every other
            // verdict takes the else branch, and the points line above is shown in both cases.
            if (session.value.lastVerdict == RunVerdict.VOID) {
                // 무효 판정 — 보상 대신 무효 사유를 보여준다.
                Text(
                    stringResource(R.string.run_void_title),
                    color = Color(0xFFFF6B4A),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    stringResource(R.string.run_void_body),
                    color = silver,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // `%,d` adds locale grouping separators, e.g. 12345 becomes "12,345". Rewarded
                // steps are passed before total session steps, in the order of the resource's
                // placeholders.
                Text(
                    stringResource(
                        R.string.run_rewarded,
                        "%,d".format(session.value.lastRewardedSteps),
                        "%,d".format(session.value.lastSessionSteps),
                    ),
                    color = silver,
                    style = MaterialTheme.typography.bodySmall,
                )
                // 최고 속도 — 0이면 생략.
                if (session.value.lastTopSpeedKmh > 0.0) {
                    // The localized label is joined to a fixed suffix with one decimal, e.g. 7
                    // becomes " · 7.0 km/h".
                    Text(
                        stringResource(R.string.run_top_speed) +
                            " · %.1f km/h".format(session.value.lastTopSpeedKmh),
                        color = volt,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // crew가 있어서 받은 길드 부스트 — 솔로 러너에겐 안 보인다.
            if (session.value.lastPartySize > 1) {
                // This check sits outside the verdict branch, so the crew boost line also appears
                // on a void run when the party size is above 1. The percentage is computed from
                // the party size and passed as the string's argument.
                Text(
                    stringResource(
                        R.string.crew_boost,
                        RewardEconomy.partyBonusPercent(session.value.lastPartySize),
                    ),
                    color = volt,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // `remember` keyed on `viewModel` keeps the same function reference across recompositions
        // until the view model changes, so the button gets a stable onClick.
        GhostButton(
            stringResource(R.string.common_ok),
            onClick = remember(viewModel) { viewModel::dismissRunResult },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
