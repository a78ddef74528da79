/*
 * Turns a per-item key function into an index-based key lookup over a fixed list.
 */
package com.lorvevo.strideup.ui.screens.community

class RankingItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
