package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.lorvevo.strideup.domain.Post

internal class BoardTabFlashItem(
  private val flashWindow: List<Post>,
  private val viewModel: CommunityViewModel,
  private val onOpenFlash: (Long) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  public override fun invoke(
    item: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    if ((changed and 0X11) == 0X10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      // Join, like, comment and delete are each routed to viewModel by post id; only opening a
      // flash run is left to the caller through onOpenFlash.
      FlashRunWindow(
        flashWindow,
        { id: Long -> viewModel.toggleJoinFlash(id) },
        { id: Long -> viewModel.toggleLike(id) },
        { id: Long -> viewModel.openComments(id) },
        { id: Long -> viewModel.deletePost(id) },
        onOpenFlash,
        composer,
        0,
      )
    }
  }
}
