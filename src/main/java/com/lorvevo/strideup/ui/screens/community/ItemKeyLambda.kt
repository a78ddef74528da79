/*
 * Adapts an item-based key function to index lookups; the index must be within items.
 */
package com.lorvevo.strideup.ui.screens.community

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
