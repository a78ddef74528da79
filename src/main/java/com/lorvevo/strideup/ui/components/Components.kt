/*
 * Holds the shared building blocks that screens compose from the theme's palette: cards, buttons,
 * meters, badges, chips, headers, stat cells and canvas-drawn sneaker art. Most take a Modifier
 * and add fixed sizes, shapes and colours on top of it. Fractional inputs such as progress are
 * clamped before drawing. HexBadge and HexEmblem share the private hexagon path, and SneakerHero
 * reuses SneakerArt and adds a glow behind it.
 */
package com.lorvevo.strideup.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.Sneaker
import com.lorvevo.strideup.ui.theme.Pretendard
import com.lorvevo.strideup.ui.theme.VoltDeep
import com.lorvevo.strideup.ui.theme.alert
import com.lorvevo.strideup.ui.theme.carbon
import com.lorvevo.strideup.ui.theme.carbonHigh
import com.lorvevo.strideup.ui.theme.edge
import com.lorvevo.strideup.ui.theme.night
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import kotlin.math.cos
import kotlin.math.sin

/** The card every screen is built from: a padded column on carbon, volt-edged when it glows or is highlighted. */
@Composable
fun GlowCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    spacing: Dp = 10.dp,
    glow: Boolean = false,
    highlighted: Boolean = false,
    borderWidth: Dp = 1.dp,
    cornerRadius: Dp = 20.dp,
    elevation: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(cornerRadius)
    // highlighted is checked first, so with both flags set the border is full volt and the
    // background is carbonHigh.
    val border = when {
        highlighted -> volt
        glow -> volt.copy(alpha = .35f)
        else -> edge
    }
    // Modifier order matters here. The shadow comes before clip so it is not cut off. The border
    // comes after the background so it draws on top. The padding comes last so content sits inside
    // the border. With the default elevation of 0 the shadow draws nothing.
    Column(
        modifier
            .fillMaxWidth()
            .shadow(elevation, shape, ambientColor = volt, spotColor = volt)
            .clip(shape)
            .background(if (highlighted) carbonHigh else carbon)
            .border(borderWidth, border, shape)
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

@Composable
fun VoltButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Disabled buttons swap to carbonHigh and slate instead of fading the volt fill.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = volt, contentColor = night,
            disabledContainerColor = carbonHigh, disabledContentColor = slate,
        ),
    ) { Text(text, fontWeight = FontWeight.Black) }
}

@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = snow,
) {
    // The border dims together with the text when disabled. The color parameter applies only to
    // the enabled text.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, if (enabled) edge else carbonHigh),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color, disabledContentColor = slate),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

/** A round icon button on carbon; [showDot] marks something new. */
@Composable
fun DarkIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showDot: Boolean = false,
) {
    // The outer 40dp box holds both the button and the dot, so the dot can sit on its corner.
    Box(modifier.size(40.dp)) {
        Surface(onClick = onClick, shape = CircleShape, color = carbon, border = BorderStroke(1.dp, edge)) {
            Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription, tint = snow, modifier = Modifier.size(19.dp))
            }
        }
        // The dot is added after the Surface, so it draws on top of the button's border.
        if (showDot) Box(Modifier.align(Alignment.TopEnd).size(9.dp).clip(CircleShape).background(alert))
    }
}

/** A thin progress bar; [progress] is clamped to 0..1. */
@Composable
fun BarMeter(progress: Float, modifier: Modifier = Modifier, height: Dp = 8.dp) {
    // RoundedCornerShape(50) means 50 percent corners, which rounds the track and the fill into
    // pill ends.
    Box(modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(50)).background(carbonHigh)) {
        Box(
            Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(height)
                .clip(RoundedCornerShape(50)).background(volt)
        )
    }
}

@Composable
fun EnergyMeter(energy: Double, maxEnergy: Double, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A maxEnergy of 0 or below shows an empty bar instead of dividing by zero. For example,
        // energy 7.5 with max 10 fills 0.75 of the bar.
        BarMeter((if (maxEnergy > 0) energy / maxEnergy else 0.0).toFloat(), Modifier.weight(1f), height = 8.dp)
        Text(
            "%.1f / %.0f".format(energy, maxEnergy),
            Modifier.padding(start = 10.dp),
            color = snow, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/** A small upper-case label above a figure. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() with no argument uses the root locale, so the result does not depend on
    // the device language.
    Text(text.uppercase(), modifier, color = slate, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.6.sp)
}

@Composable
fun HairlineDivider(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).background(edge))
}

/**
 * Builds a hexagon whose first vertex points straight up. The angle starts at -90°, and the y axis
 * grows downward.
 */
private fun hexagon(center: Offset, radius: Float) = Path().apply {
    for (i in 0 until 6) {
        // With a radius of 18, vertex 0 lands at (cx, cy - 18) and vertex 1, at -30°, lands at
        // about (cx + 15.6, cy - 9).
        val angle = Math.toRadians(60.0 * i - 90)
        val point = Offset(center.x + radius * cos(angle).toFloat(), center.y + radius * sin(angle).toFloat())
        // The first vertex starts the path and the other five extend it. close() then joins vertex
        // 5 back to vertex 0.
        if (i == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y)
    }
    close()
}

/** A hexagon with a short text (a crew's monogram, a level). */
@Composable
fun HexBadge(text: String, size: Dp = 36.dp) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            // Half the smaller side as radius keeps the top and bottom vertices on the canvas edge
            // in a square box.
            val path = hexagon(center, this.size.minDimension / 2)
            drawPath(path, carbonHigh)
            // The outline is drawn after the fill, so the volt stroke sits on top of the
            // carbonHigh face.
            drawPath(path, volt, style = Stroke(1.5.dp.toPx()))
        }
        // The text size scales with the badge: a 36dp badge gives 36 × 0.32 = 11.52sp.
        Text(text, color = volt, fontSize = (size.value * .32f).sp, fontWeight = FontWeight.Black)
    }
}

/** The game's emblem: a volt hexagon with a bolt. */
@Composable
fun HexEmblem(size: Dp = 44.dp) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        // Unlike HexBadge, the hexagon is filled with volt and has no outline. The bolt on top is
        // tinted night.
        Canvas(Modifier.size(size)) { drawPath(hexagon(center, this.size.minDimension / 2), volt) }
        Icon(Icons.Filled.Bolt, contentDescription = null, tint = night, modifier = Modifier.size(size * .5f))
    }
}

@Composable
fun IconSquare(icon: ImageVector, size: Dp = 38.dp) {
    // The tile is a 12% volt wash behind a full volt icon at half the tile size, for example 19dp
    // on the default 38dp.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(12.dp)).background(volt.copy(alpha = .12f)),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = null, tint = volt, modifier = Modifier.size(size * .5f)) }
}

/** A progress ring with [content] in its centre; [progress] may pass 1 (the ring is then full). */
@Composable
fun NeonRing(
    progress: Float,
    modifier: Modifier = Modifier,
    thickness: Dp = 12.dp,
    trackAlpha: Float = .15f,
    content: @Composable BoxScope.() -> Unit,
) {
    // aspectRatio(1f) makes the box square, so the arcs are circles.
    Box(modifier.aspectRatio(1f), contentAlignment = Alignment.Center) {
        // Insetting by half the stroke keeps the stroke inside the box, because a stroke is
        // centred on the arc's path.
        Canvas(Modifier.matchParentSize().padding(thickness / 2)) {
            val stroke = Stroke(thickness.toPx(), cap = StrokeCap.Round)
            drawArc(volt.copy(alpha = trackAlpha), 0f, 360f, false, style = stroke)
            // The sweep starts at the top and runs clockwise. For example, progress 0.25 sweeps
            // 90° and ends at three o'clock. Values above 1 stop at a full circle.
            drawArc(volt, -90f, 360f * progress.coerceIn(0f, 1f), false, style = stroke)
        }
        content()
    }
}

/** A selectable chip, with an optional icon and count. */
@Composable
fun PillChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    count: Int = 0,
) {
    // When selected, the fill and the border are both volt, so the chip reads as one solid pill.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = if (selected) volt else carbon,
        border = BorderStroke(1.dp, if (selected) volt else edge),
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Night on a selected chip contrasts with the volt fill. Silver is used on carbon when
            // unselected.
            val color = if (selected) night else silver
            icon?.let { Icon(it, contentDescription = null, tint = color, modifier = Modifier.size(14.dp)) }
            Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // A count of 0 or below shows no number.
            if (count > 0) Text("$count", color = color, fontSize = 11.sp)
        }
    }
}

/** A section title with an optional trailing link. */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    onTrailing: (() -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) takes the free width, which pushes the trailing link to the end of the row.
        Text(title, Modifier.weight(1f), color = snow, fontSize = 16.sp, fontWeight = FontWeight.Black)
        if (trailing != null) {
            Text(
                trailing,
                modifier = if (onTrailing != null) Modifier.quietClickable(onTrailing) else Modifier,
                color = volt, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Overlapping member avatars, then "+[extra]". */
@Composable
fun AvatarStack(shown: Int, extra: Int, size: Dp = 22.dp) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each avatar shifts left by a third of its size times its index. With size 22, avatar 2
        // moves about 14.7dp. Colours cycle volt, VoltDeep, silver.
        repeat(shown) { i ->
            Box(
                Modifier.offset(x = -(size / 3) * i).size(size).clip(CircleShape)
                    .background(listOf(volt, VoltDeep, silver)[i % 3]).border(1.5.dp, carbon, CircleShape)
            )
        }
        // offset does not shrink the Row, so the text is shifted by the same amount as the last
        // avatar to sit just after it.
        if (extra > 0) Text("+$extra", Modifier.offset(x = -(size / 3) * (shown - 1)), color = silver, fontSize = 11.sp)
    }
}

/** One owned design in the collection: the sneaker and how many copies the user has. */
@Composable
fun SneakerCollectionCard(sneaker: Sneaker, modifier: Modifier = Modifier, count: Int = 1, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(18.dp), color = carbon,
        border = BorderStroke(1.dp, if (sneaker.equipped) volt else edge)) {
        Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            SneakerVisual(sneaker, Modifier.size(84.dp))
            // The count suffix appears only for duplicates. For example, level 3 with two copies
            // reads "Lv.3 ×2", and a single copy reads "Lv.3".
            Text("Lv.${sneaker.level}" + if (count > 1) " ×$count" else "", color = silver, fontSize = 11.sp)
        }
    }
}

/** The big call to action that starts a run. */
@Composable
fun StartRunButton(label: String, sub: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The whole volt surface is the click target, not only the icon or the text.
    Surface(onClick = onClick, modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = volt) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Icon(Icons.Filled.DirectionsRun, contentDescription = null, tint = night, modifier = Modifier.size(30.dp))
            Column {
                Text(label, color = night, fontSize = 18.sp, fontWeight = FontWeight.Black)
                // The sub line uses night at 70% alpha, so it reads as secondary on the volt fill.
                Text(sub, color = night.copy(alpha = .7f), fontSize = 12.sp)
            }
        }
    }
}

/** One figure of a two-column stat grid. */
@Composable
fun RowScope.StatCell(icon: ImageVector, label: String, value: String) {
    // This is a RowScope extension so weight(1f) is available. Two cells in one Row split its
    // width equally.
    Row(Modifier.weight(1f).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        IconSquare(icon, size = 32.dp)
        Column {
            Text(value, color = snow, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            Text(label, color = slate, fontSize = 11.sp)
        }
    }
}

/** The game's name in its type. */
@Composable
fun Wordmark(size: TextUnit = 20.sp, modifier: Modifier = Modifier) {
    // The name is a fixed literal, not a string resource, so it is not translated.
    Text("STRIDEUP", modifier, color = volt, fontSize = size, fontFamily = Pretendard, fontWeight = FontWeight.Black,
        letterSpacing = 2.sp)
}

/** A click without ripple. */
fun Modifier.quietClickable(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)

/** A sneaker drawn in its faction's colour, for when no image exists. */
@Composable
fun SneakerArt(sneaker: Sneaker, modifier: Modifier = Modifier) {
    // Every coordinate is a fraction of the canvas size, so the drawing scales with the modifier.
    // On a 100×100 canvas the sole spans (8,72) to (92,82).
    Canvas(modifier) {
        val accent = Color(sneaker.faction.accent)
        val w = size.width
        val h = size.height
        // The sole is a flat band from 72% to 82% of the height.
        val sole = Path().apply {
            moveTo(w * .08f, h * .72f); lineTo(w * .92f, h * .72f); lineTo(w * .92f, h * .82f); lineTo(w * .08f, h * .82f)
            close()
        }
        // The upper's first and last points sit on the sole's top edge at 72% height.
        val upper = Path().apply {
            moveTo(w * .1f, h * .72f); lineTo(w * .18f, h * .35f); lineTo(w * .45f, h * .3f)
            lineTo(w * .62f, h * .5f); lineTo(w * .9f, h * .6f); lineTo(w * .92f, h * .72f); close()
        }
        // The upper is drawn first and the sole second, so the snow sole covers the seam where
        // they meet.
        drawPath(upper, accent)
        drawPath(sole, snow)
    }
}

/** The large form of [SneakerArt], with a glow behind it. */
@Composable
fun SneakerHero(sneaker: Sneaker, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // The glow circle fills the box's smaller side at 18% of the faction accent.
        Canvas(Modifier.matchParentSize()) {
            drawCircle(Color(sneaker.faction.accent).copy(alpha = .18f), size.minDimension / 2)
        }
        // The 16dp inset keeps the sneaker inside the glow circle.
        SneakerArt(sneaker, Modifier.matchParentSize().padding(16.dp))
    }
}

/** A sub-page's top row: the back arrow and the page's title. */
@Composable
fun SubPageHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The auto-mirrored arrow flips in right-to-left layouts. The cd_back string gives it an
        // accessible description.
        DarkIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back), onBack)
        Text(title, color = snow, fontSize = 22.sp, fontWeight = FontWeight.Black)
    }
}
