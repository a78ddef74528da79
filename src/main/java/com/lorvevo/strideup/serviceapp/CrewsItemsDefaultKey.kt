/*
 * Returns null as the key for every item, whatever is passed.
 */
package com.lorvevo.strideup.serviceapp

object CrewsItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
