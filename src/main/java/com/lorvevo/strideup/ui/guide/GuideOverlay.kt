/*
 * Draws a spotlight tour over the app. Screens tag elements with guideTarget, which stores each
 * element's root bounds in the shared GuideTour.bounds map under a key. GuideOverlay looks up the
 * current step's key to shade the screen, cut a rounded hole around that element and place an
 * explanation card near it. Taps on the shade or the next button call GuideTour.advance, and a
 * false result ends the tour through onFinished. Skip and system back stop the tour first.
 */
package com.lorvevo.strideup.ui.guide

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvevo.strideup.R
import com.lorvevo.strideup.ui.components.GhostButton
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.theme.carbon
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt

/**
 * Every layout pass overwrites the entry with fresh root bounds, and leaving composition removes
 * it, so a step whose target is not on screen gets null and shows the card with no spotlight.
 */
internal fun Modifier.guideTarget(key: String): Modifier = composed {
    DisposableEffect(key) { onDispose { GuideTour.bounds.remove(key) } }
    Modifier.onGloballyPositioned { GuideTour.bounds[key] = it.boundsInRoot() }
}

@Composable
internal fun GuideOverlay(onSwitchTab: (String) -> Unit, onFinished: () -> Unit) {
    // With no current step nothing is drawn, so the overlay can stay in the tree and appears only
    // while a step is set.
    val step = GuideTour.current ?: return
    // Only changes the main button's label; its action stays the same.
    val isLast = GuideTour.stepIndex == GuideTour.steps.lastIndex
    BackHandler {
        GuideTour.stop()
        onFinished()
    }
    // Keyed on the route, so steps on the same tab do not request the switch again.
    LaunchedEffect(step.tabRoute) { onSwitchTab(step.tabRoute) }
    val bounds = GuideTour.bounds[step.key]
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    val density = LocalDensity.current
    // Card goes below a target in the upper part of the screen, otherwise above it
    val coachTop: Dp = with(density) {
        // For an 800 dp screen: with no bounds the card sits at 256 dp. A target centred at 200 dp
        // (under the 360 dp cutoff) and ending at 240 dp puts it at 258 dp. A target topped at 600
        // dp puts it at 422 dp, and the 52 dp floor keeps it on screen for higher targets.
        if (bounds == null) screenHeight * .32f
        else {
            val safeDp = screenHeight * .45f
            val below = bounds.bottom.toDp() + 18.dp
            if (bounds.center.y.toDp() < safeDp) below else (bounds.top.toDp() - 178.dp).coerceAtLeast(52.dp)
        }
    }

    // The shade canvas restarts its tap detector for each step key, and a tap anywhere on it
    // advances the tour.
    Box(Modifier.fillMaxSize()) {
        // Offscreen compositing lets BlendMode.Clear cut the spotlight out of the shade
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                .pointerInput(step.key) { detectTapGestures { if (!GuideTour.advance()) onFinished() } },
        ) {
            // The 7 dp padding and 22 dp corner radius of the hole match the outline below, so the
            // ring sits on the cut edge.
            drawRect(Color.Black.copy(.84f))
            if (bounds != null) {
                val pad = 7.dp.toPx()
                drawRoundRect(
                    color = Color.Transparent,
                    topLeft = Offset(bounds.left - pad, bounds.top - pad),
                    size = Size(bounds.width + pad * 2f, bounds.height + pad * 2f),
                    cornerRadius = CornerRadius(22.dp.toPx()),
                    blendMode = BlendMode.Clear,
                )
            }
        }
        // A separate canvas without the Clear blend, so the volt outline is not erased along with
        // the hole.
        if (bounds != null) Canvas(Modifier.fillMaxSize()) {
            val pad = 7.dp.toPx()
            drawRoundRect(
                color = volt,
                topLeft = Offset(bounds.left - pad, bounds.top - pad),
                size = Size(bounds.width + pad * 2f, bounds.height + pad * 2f),
                cornerRadius = CornerRadius(22.dp.toPx()),
                style = Stroke(2.dp.toPx()),
            )
        }
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = coachTop)
                .padding(horizontal = 26.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(carbon)
                .border(1.dp, volt.copy(.45f), RoundedCornerShape(20.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // One-based counter, e.g. stepIndex 1 of five steps shows 2 / 5.
            Text(
                "${GuideTour.stepIndex + 1} / ${GuideTour.steps.size}",
                color = volt,
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
            )
            Text(stringResource(step.titleRes), color = snow, style = MaterialTheme.typography.titleMedium)
            Text(stringResource(step.bodyRes), color = silver, lineHeight = 19.sp, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 26.dp, vertical = 18.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GhostButton(stringResource(R.string.guide_skip), { finishGuide(onFinished) }, color = silver)
            // Same action as tapping the shade; the host is told to finish only when advance
            // reports false.
            VoltButton(stringResource(if (isLast) R.string.guide_start else R.string.guide_next), {
                if (!GuideTour.advance()) onFinished()
            }, Modifier.weight(1f))
        }
    }
}

/**
 * Stops the tour before notifying the host, the same order as the back handler.
 */
private fun finishGuide(onFinished: () -> Unit) {
    GuideTour.stop()
    onFinished()
}
