/*
 * Adapts a per-member key function into a lookup by index into items.
 */
package com.lorvevo.strideup.serviceapp

internal class CrewItemsKeyLambda(
    private val key: (CrewMember) -> Any,
    private val items: List<CrewMember>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
