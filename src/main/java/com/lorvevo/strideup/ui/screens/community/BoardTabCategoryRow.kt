package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.PostCategory
import com.lorvevo.strideup.ui.components.PillChip

/**
 * Horizontal chip row for filtering posts. A null filter means no category is chosen, which the
 * "All" chip represents.
 */
internal class BoardTabCategoryRow(
  private val filterDelegate: State<PostCategory?>,
  private val viewModel: CommunityViewModel,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  public override fun invoke(
    item: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    if ((changed and 0X11) == 0X10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      LazyRow(
        null,
        null,
        null,
        false,
        Arrangement.spacedBy(8.dp),
        null,
        null,
        false,
        { lazyRow: LazyListScope ->
          // "All" chip first, then one chip per category
          lazyRow.item(
            content = composableLambdaInstance(845379439, true, BoardTabAllCategoryChip(viewModel, filterDelegate)),
          )
          // Chip indices map one-to-one onto PostCategory.entries, so chip order follows the
          // enum's declaration order and each new entry adds a chip.
          lazyRow.items(
            count = PostCategory.entries.size,
            itemContent = composableLambdaInstance(356464006, true, BoardTabCategoryChip(viewModel, filterDelegate)),
          )
        },
        composer,
        24576,
        239,
      )
    }
  }
}

internal class BoardTabAllCategoryChip(
  private val viewModel: CommunityViewModel,
  private val filterDelegate: State<PostCategory?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  public override fun invoke(
    item: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    if ((changed and 0X11) == 0X10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      val label: String = stringResource(R.string.post_cat_all, composer, 0)
      // Selected exactly when no category filter is set; tapping clears the filter back to null,
      // so one chip is selected at a time.
      val selected: Boolean = boardTabFilter(filterDelegate) == null
      val onClick: () -> Unit = { viewModel.selectCategory(null) }
      PillChip(label, selected, onClick, null, null, 0, composer, 0, 56)
    }
  }
}

internal class BoardTabCategoryChip(
  private val viewModel: CommunityViewModel,
  private val filterDelegate: State<PostCategory?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    items: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    var dirty = changed
    // When the caller gives no change flag for index, ask the composer and record 0x20 if it
    // changed or 0x10 if not.
    if ((dirty and 0X30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 0X20 else 0X10)
    }
    // Skip only when the index is known unchanged, no other flag is set and skipping is allowed.
    if ((dirty and 0X91) == 0X90 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      val category: PostCategory = PostCategory.entries[index]
      val label: String = category.label(composer, 0)
      val selected: Boolean = boardTabFilter(filterDelegate) == category
      val onClick: () -> Unit = { viewModel.selectCategory(category) }
      PillChip(label, selected, onClick, null, null, 0, composer, 0, 56)
    }
  }
}
