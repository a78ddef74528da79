package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class BoardTabSearchItem(
  private val queryDelegate: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  public override fun invoke(
    item: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skip only when inputs are reported unchanged and skipping is allowed. Each edit in the field
    // is written straight back into queryDelegate.
    if ((changed and 0X11) == 0X10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      val query: String = boardTabQuery(queryDelegate)
      SearchField(
        query,
        { value: String -> setBoardTabQuery(queryDelegate, value) },
        null,
        composer,
        0,
        4,
      )
    }
  }
}
