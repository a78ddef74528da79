/*
 * Shows the post's info grid, delegating entirely to FlashInfoGrid.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.runtime.Composable
import com.lorvevo.strideup.domain.Post

@Composable
internal fun FlashRunDetailInfoItem(post: Post) { FlashInfoGrid(post) }
