/*
 * Renders one lazy-list row per index: invoke takes the FactionRank at that index and shows it
 * with FactionRow.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorvevo.strideup.domain.FactionRank

internal class FactionItem(private val items: List<FactionRank>) : (@Composable (LazyItemScope, Int) -> Unit) {
	@Composable
	public override operator fun invoke(
		scope: LazyItemScope,
		index: Int,
	) {
	// An index outside items throws, so the list's count must match items.size.
	val item = items[index]
	FactionRow(item)
 }
}
