/*
 * Key function that returns null for every item.
 */
package com.lorvevo.strideup.ui.screens.community

object CrewItemsDefaultKey : (Any?) -> Any?
{
	override fun invoke(item: Any?): Any?
	{
		return null
	}
}
