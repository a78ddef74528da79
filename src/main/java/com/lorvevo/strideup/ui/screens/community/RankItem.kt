/*
 * Renders one lazy-list row per index: invoke takes the RankEntry at that index and passes it,
 * with the same board for every row, to RankRow.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RankItem(
	private val items: List<com.lorvevo.strideup.domain.RankEntry>,
	private val board: com.lorvevo.strideup.domain.RankBoard,
) : (@Composable (LazyItemScope, Int) -> Unit) {
	@Composable
	public override operator fun invoke(
		scope: LazyItemScope,
		index: Int,
	) {
	val item = items[index]
	RankRow(item, board)
 }
}
