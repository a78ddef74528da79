/*
 * Packs the board tab's lists, states, view model and callbacks into a function over
 * LazyListScope, so it can be passed where list content is expected. invoke forwards every
 * captured value to boardTabListItems.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lorvevo.strideup.domain.Post
import com.lorvevo.strideup.domain.PostCategory

class BoardTabListContent(
  val flashWindow: List<Post>,
  val posts: List<Post>,
  val categories: List<PostCategory>,
  val count: Int,
  val onOpenRanking: () -> Unit,
  val balance: State<Double>,
  val queryState: MutableState<String>,
  val filter: State<PostCategory?>,
  val viewModel: CommunityViewModel,
  val onOpenFlash: (Long) -> Unit,
) : Function1<LazyListScope, Unit> {
  /**
   * The receiving scope is passed last, after the captured values, matching the parameter order
   * boardTabListItems is called with.
   */
  public override fun invoke(scope: LazyListScope): Unit = boardTabListItems(
    flashWindow,
    posts,
    categories,
    count,
    onOpenRanking,
    balance,
    queryState,
    filter,
    viewModel,
    onOpenFlash,
    scope,
  )
}
