/*
 * Adapts an item-based content-type function to index lookups by reading items[index] first.
 */
package com.lorvevo.strideup.ui.screens.community

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
