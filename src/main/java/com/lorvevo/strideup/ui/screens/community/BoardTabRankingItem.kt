/*
 * Wraps the ranking teaser as one lazy list item; myRank is a plain Int fixed at construction,
 * while balance is read from State on each composition.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class BoardTabRankingItem(
  private val myRank: Int,
  private val onOpenRanking: () -> Unit,
  private val balance: State<Double>,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  public override fun invoke(
    item: LazyItemScope,
  ) {
    // The teaser redraws with the balance read at that moment.
      RankingTeaser(
        myRank,
        balance.value,
        onOpenRanking,
      )
  }
}
