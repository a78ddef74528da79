package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

internal class BoardTabRankingItem(
  private val myRank: Int,
  private val onOpenRanking: () -> Unit,
  private val balanceDelegate: State<Double>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  public override fun invoke(
    item: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skip only when inputs are reported unchanged and the composer allows it; otherwise the
    // teaser redraws with the balance read at that moment.
    if ((changed and 0X11) == 0X10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      RankingTeaser(
        myRank,
        boardTabBalance(balanceDelegate),
        onOpenRanking,
        composer,
        0,
      )
    }
  }
}
