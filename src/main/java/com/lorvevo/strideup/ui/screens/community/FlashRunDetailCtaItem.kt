/*
 * Shows a post's call-to-action row, wiring its two callbacks to the view model's toggleLike and
 * toggleJoinFlash with the post's id.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.runtime.Composable
import com.lorvevo.strideup.domain.Post

@Composable
internal fun FlashRunDetailCtaItem(post: Post, model: CommunityViewModel) { FlashCtaRow(post, { model.toggleLike(post.id) }) { model.toggleJoinFlash(post.id) } }
