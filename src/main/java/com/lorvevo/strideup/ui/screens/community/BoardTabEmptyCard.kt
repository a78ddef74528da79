package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.lorvevo.strideup.R
import com.lorvevo.strideup.ui.theme.silver

internal class BoardTabEmptyCard(
  private val queryDelegate: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
  public override fun invoke(
    column: ColumnScope,
    composer: Composer,
    changed: Int,
  ) {
    if ((changed and 0X11) == 0X10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      // isBlank treats a whitespace-only query as empty, so it shows the general empty-board text.
      // Otherwise the no-results string is formatted with the query exactly as typed, untrimmed.
      val text: String = if (boardTabQuery(queryDelegate).isBlank()) {
        stringResource(R.string.community_board_empty, composer, 0)
      } else {
        stringResource(
          R.string.community_no_results,
          arrayOf<Any>(boardTabQuery(queryDelegate)),
          composer,
          0,
        )
      }
      Text(
        text,
        null,
        silver,
        0L,
        null,
        null,
        null,
        0L,
        null,
        null,
        0L,
        0,
        false,
        0,
        0,
        null,
        MaterialTheme.typography.bodyMedium,
        composer,
        384,
        0,
        65530,
      )
    }
  }
}
