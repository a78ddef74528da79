/*
 * Renders the flash-run window as one lazy list item, routing join, like, comments and delete for
 * a post id to the view model, while opening a flash goes to the caller.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorvevo.strideup.domain.Post

internal class BoardTabFlashItem(
  private val flashWindow: List<Post>,
  private val viewModel: CommunityViewModel,
  private val onOpenFlash: (Long) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  public override fun invoke(
    item: LazyItemScope,
  ) {
      // All five callbacks share the type (Long) -> Unit, so a swapped position would still
      // compile but send an action to the wrong handler.
      FlashRunWindow(
        flashWindow,
        { id: Long -> viewModel.toggleJoinFlash(id) },
        { id: Long -> viewModel.toggleLike(id) },
        { id: Long -> viewModel.openComments(id) },
        { id: Long -> viewModel.deletePost(id) },
        onOpenFlash,
      )
  }
}
