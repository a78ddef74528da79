/*
 * Turns a list index into the content type of the crew there.
 */
package com.lorvevo.strideup.serviceapp

class CrewsItemsContentType(private val contentType: (CachedCrew) -> Any?, private val items: List<CachedCrew>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
