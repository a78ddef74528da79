/*
 * Builds the horizontal filter row for board posts: an "All" chip followed by one chip per
 * PostCategory entry. Every chip reads the shared filter state to decide whether it is
 * highlighted, and on click hands its category, or null for "All", to viewModel.selectCategory.
 * The chips never write filter themselves, so the highlight follows whatever value that state
 * holds.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.PostCategory
import com.lorvevo.strideup.ui.components.PillChip

internal class BoardTabCategoryRow(
  private val filter: State<PostCategory?>,
  private val viewModel: CommunityViewModel,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  public override fun invoke(
    item: LazyItemScope,
  ) {
      LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
          // "All" chip first, then one chip per category
          item { BoardTabAllCategoryChip(viewModel, filter)(this) }
          // Count equals the number of enum entries, so the index runs over PostCategory.entries
          // in declaration order; with four categories it takes 0 to 3.
          items(
            count = PostCategory.entries.size,
          ) { BoardTabCategoryChip(viewModel, filter)(this, it) }
      }
  }
}

internal class BoardTabAllCategoryChip(
  private val viewModel: CommunityViewModel,
  private val filter: State<PostCategory?>,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  public override fun invoke(
    item: LazyItemScope,
  ) {
      val label: String = stringResource(R.string.post_cat_all)
      // A null filter means no category is chosen, so this chip is selected exactly when filter
      // holds null.
      val selected: Boolean = filter.value == null
      val onClick: () -> Unit = { viewModel.selectCategory(null) }
      PillChip(label, selected, onClick)
  }
}

internal class BoardTabCategoryChip(
  private val viewModel: CommunityViewModel,
  private val filter: State<PostCategory?>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  public override fun invoke(
    items: LazyItemScope,
    index: Int,
  ) {
      val category: PostCategory = PostCategory.entries[index]
      val label: String = category.label()
      // Enum comparison means at most one category chip is selected, and none while filter is
      // null.
      val selected: Boolean = filter.value == category
      val onClick: () -> Unit = { viewModel.selectCategory(category) }
      PillChip(label, selected, onClick)
  }
}
