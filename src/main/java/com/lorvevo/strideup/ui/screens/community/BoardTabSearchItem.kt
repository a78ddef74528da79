package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BoardTabSearchItem(
  private val queryDelegate: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  public override fun invoke(
    item: LazyItemScope,
  ) {
    // Each edit in the field
    // is written straight back into queryDelegate.
      val query: String = queryDelegate.value
      SearchField(
        query,
        { value: String -> queryDelegate.value = value },
      )
  }
}
