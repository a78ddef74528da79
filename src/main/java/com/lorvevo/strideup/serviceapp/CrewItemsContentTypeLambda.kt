/*
 * Adapts a per-member content-type function into a lookup by index into items.
 */
package com.lorvevo.strideup.serviceapp

internal class CrewItemsContentTypeLambda(
    private val contentType: (CrewMember) -> Any?,
    private val items: List<CrewMember>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
