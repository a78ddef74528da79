/*
 * Maps a list index to the key computed for that crew.
 */
package com.lorvevo.strideup.serviceapp

class CrewsItemsKey(private val key: (CachedCrew) -> Any, private val items: List<CachedCrew>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
