/*
 * Adds the home screen's single lazy-list item, a panel that shows either a start invitation or
 * the state of a demo run taken from DemoActiveRun. Each value is derived from the run's elapsed
 * count and targetMinutes, while the buttons only report intent through onStart, onPause and
 * confirmFinish. The busy flag disables every action button while it is true.
 */
package com.lorvevo.strideup.submission

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorvevo.strideup.serviceapp.DemoActionButton
import com.lorvevo.strideup.ui.theme.edge
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.volt

/**
 * Finishing is never done here directly: the finish button sets confirmFinish to true so another
 * part of the screen can ask for confirmation.
 */
internal fun LazyListScope.homePage(
    active: DemoActiveRun?,
    onStart: () -> Unit,
    busy: Boolean,
    onPause: (Boolean) -> Unit,
    confirmFinish: MutableState<Boolean>
) {
    item {
        Panel {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                // The label is chosen in order: reaching the target wins over paused, so a run at
                // its target shows the finished label even if paused.
                Pill(
                    active?.let { if (it.elapsed == it.targetMinutes) "코스 완주" else if (it.paused) "일시정지" else "달리는 중" } ?: "TODAY'S RUN",
                    true
                )
                Icon(Icons.AutoMirrored.Filled.DirectionsRun, null, Modifier.size(30.dp), tint = volt)
            }
            // Distance is elapsed divided by 6.0 and formatted by km, so elapsed 12 gives 2.0 km.
            Text(
                active?.let { "${km(it.elapsed / 6.0)} km" } ?: "한 걸음이\n기분을 바꾸는 순간",
                style = MaterialTheme.typography.displaySmall,
                color = volt
            )
            active?.let {
                Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
                    // The time helper receives elapsed times 60, so elapsed 5 passes 300.
                    Metric("러닝 시간", time(it.elapsed * 60), Modifier.weight(1f))
                    // The pace is a fixed string whenever any time has passed, and a dash at zero.
                    Metric(
                        "평균 페이스",
                        if (it.elapsed == 0) "—" else "6′00″",
                        Modifier.weight(1f)
                    )
                }
                // Keyed on active, so a new run object gives a new progress lambda; elapsed 15 of
                // 30 yields 0.5.
                val progress = remember(active) { { it.elapsed / it.targetMinutes.toFloat() } }
                LinearProgressIndicator(progress = progress, Modifier.fillMaxWidth(), color = volt, trackColor = edge)
            } ?: Text("기록하고, 이야기하고, 다시 함께 달려요.", color = silver)
            // With no run the route art is drawn complete at 1f.
            RouteArt(Modifier.fillMaxWidth().height(148.dp), active?.let { it.elapsed / it.targetMinutes.toFloat() } ?: 1f)
            Text(
                if (active == null) "30초 동안 5km 예시 코스를 체험해 보세요." else "러닝 체험 · 실제 위치를 측정하지 않아요.",
                color = silver,
                style = MaterialTheme.typography.bodySmall
            )
            if (active == null) {
                DemoActionButton(onStart, Modifier.fillMaxWidth().heightIn(min = 54.dp).testTag("home-start"), !busy) {
                    Text("러닝 시작", fontWeight = FontWeight.Bold)
                }
            } else Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The pause toggle is hidden once elapsed reaches the target and passes the
                // inverse of the current paused flag.
                if (active.elapsed < active.targetMinutes) OutlinedButton(
                    { onPause(!active.paused) },
                    Modifier.weight(1f).heightIn(min = 52.dp),
                    enabled = !busy
                ) {
                    Text(if (active.paused) "재개" else "일시정지")
                }
                // Enabled only after some time has elapsed, so an untouched run cannot be
                // finished.
                Button(
                    { confirmFinish.value = true },
                    Modifier.weight(1f).heightIn(min = 52.dp).testTag("home-finish"),
                    enabled = !busy && active.elapsed > 0
                ) { Text("러닝 종료", fontWeight = FontWeight.Bold) }
            }
        }
    }
}
