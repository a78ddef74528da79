/*
 * Key function that returns null for every item it is given.
 */
package com.lorvevo.strideup.ui.screens.community

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
