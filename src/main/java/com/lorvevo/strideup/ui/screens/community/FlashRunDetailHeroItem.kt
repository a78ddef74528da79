/*
 * Renders the post's hero card, delegating entirely to FlashHeroCard.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.runtime.Composable
import com.lorvevo.strideup.domain.Post

@Composable
internal fun FlashRunDetailHeroItem(post: Post) { FlashHeroCard(post) }
