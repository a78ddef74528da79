/*
 * Builds an about section from two string resources, a title in snow and a body in silver, and
 * wraps it in GlowCard lambdas typed for LazyItemScope so they can serve as lazy-list item
 * content. The standard card reuses SneakerAboutText through sneakerAboutContent, while the
 * compact card uses its own inline copy of the texts.
 */
package com.lorvevo.strideup.ui.screens.items

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvevo.strideup.R
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.snow

/**
 * Declared on ColumnScope, so it can only be called where such a receiver is in scope, as in the
 * content lambdas below.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
internal fun ColumnScope.SneakerAboutText() {
    Text(
        text = stringResource(R.string.sneaker_about),
        style = MaterialTheme.typography.titleSmall,
        color = snow,
    )
    Text(
        text = stringResource(R.string.sneaker_about_body),
        style = MaterialTheme.typography.bodySmall,
        color = silver,
    )
}

/**
 * Adapts SneakerAboutText to the ColumnScope lambda type that GlowCard's content parameter
 * accepts.
 */
@Suppress("ktlint:standard:property-naming")
internal val sneakerAboutContent: @Composable (ColumnScope.() -> Unit) =
    @Composable { SneakerAboutText() }

@Suppress("ktlint:standard:property-naming")
internal val sneakerAboutCard: @Composable (LazyItemScope.() -> Unit) =
    @Composable {
        // Elevation is not passed here, so GlowCard's own default applies, unlike the compact
        // card's explicit value.
        GlowCard(
            contentPadding = PaddingValues(24.dp),
            content = sneakerAboutContent,
        )
    }

/**
 * Same title and body as SneakerAboutText, written inline; text or style
 * changes must be made in both.
 */
@Suppress("ktlint:standard:property-naming")
internal val sneakerAboutCompactContent: @Composable (ColumnScope.() -> Unit) =
    @Composable {
        Text(text = stringResource(R.string.sneaker_about), style = MaterialTheme.typography.titleSmall, color = snow)
        Text(text = stringResource(R.string.sneaker_about_body), style = MaterialTheme.typography.bodySmall, color = silver)
    }

/**
 * Tighter variant of sneakerAboutCard, with 18dp padding instead of 24dp plus 8dp elevation.
 */
@Suppress("ktlint:standard:property-naming")
internal val sneakerAboutCompactCard: @Composable (LazyItemScope.() -> Unit) =
    @Composable {
        GlowCard(contentPadding = PaddingValues(18.dp), elevation = 8.dp, content = sneakerAboutCompactContent)
    }
