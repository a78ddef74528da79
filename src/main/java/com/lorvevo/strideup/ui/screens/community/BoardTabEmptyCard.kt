/*
 * Shows the message for an empty board list, chosen by the search query: a general empty-board
 * text when no query is typed, otherwise a no-results text with the query placed into it.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.lorvevo.strideup.R
import com.lorvevo.strideup.ui.theme.silver

internal class BoardTabEmptyCard(
  private val queryState: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  public override fun invoke(
    column: ColumnScope,
  ) {
      // isBlank also treats a whitespace-only query such as "  " as no query, so spaces alone show
      // the empty-board text.
      val text: String = if (queryState.value.isBlank()) {
        stringResource(R.string.community_board_empty)
      } else {
        stringResource(
          R.string.community_no_results,
          queryState.value,
        )
      }
      Text(
        text,
        color = silver,
        style = MaterialTheme.typography.bodyMedium,
      )
  }
}
