/*
 * Content-type function that returns null for every item.
 */
package com.lorvevo.strideup.ui.screens.community

object CrewItemsDefaultContentType : (Any?) -> Any?
{
	override fun invoke(item: Any?): Any?
	{
		return null
	}
}
