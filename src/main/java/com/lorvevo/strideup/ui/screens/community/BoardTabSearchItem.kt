/*
 * Shows the search field as one lazy list item, bound both ways to queryState, a MutableState, so
 * writes re-run composables that read it.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BoardTabSearchItem(
  private val queryState: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  public override fun invoke(
    item: LazyItemScope,
  ) {
    // Each edit in the field
    // is written straight back into queryState.
      val query: String = queryState.value
      // Feeding the value read on this composition keeps the shown text in step with queryState.
      SearchField(
        query,
        { value: String -> queryState.value = value },
      )
  }
}
