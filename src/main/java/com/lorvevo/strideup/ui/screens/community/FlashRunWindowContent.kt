/*
 * Packages flash-window posts and five callbacks keyed by post id into a function over
 * LazyListScope; invoke forwards them, with the scope last, to flashRunWindowItems.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyListScope

import com.lorvevo.strideup.domain.Post

class FlashRunWindowContent(
  val flashWindow: List<Post>,
  val onToggleJoin: (Long) -> Unit,
  val onToggleLike: (Long) -> Unit,
  val onOpenComments: (Long) -> Unit,
  val onDelete: (Long) -> Unit,
  val onOpenFlash: (Long) -> Unit,
) : Function1<LazyListScope, Unit> {
  public override fun invoke(scope: LazyListScope): Unit = flashRunWindowItems(
    flashWindow,
    onToggleJoin,
    onToggleLike,
    onOpenComments,
    onDelete,
    onOpenFlash,
    scope,
  )
}
