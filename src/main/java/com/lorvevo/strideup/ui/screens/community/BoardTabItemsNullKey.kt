/*
 * Key function that returns null for every item, whatever it is.
 */
package com.lorvevo.strideup.ui.screens.community

internal object BoardTabItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
