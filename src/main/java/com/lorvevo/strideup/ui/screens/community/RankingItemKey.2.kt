package com.lorvevo.strideup.ui.screens.community

private class RankingItemKey(
	private val key: (Nothing?) -> Any,
	private val items: List<Nothing?>,
) : ((Int) -> Any) {
	/**
	 * Builds the row key from the item at p1; out-of-range positions throw.
	 */
	override fun invoke(p1: Int): Any = key.invoke(items.get(p1))
}
