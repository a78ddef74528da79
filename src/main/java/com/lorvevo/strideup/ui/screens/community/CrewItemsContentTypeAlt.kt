package com.lorvevo.strideup.ui.screens.community

// Maps a list index to the content type of the item at that position
class CrewItemsContentTypeAlt(
	private val contentType: (Any?) -> Any?,
	private val items: List<*>,
) : (Int) -> Any?
{
	/**
	 * An index outside items throws; a null content type passes through.
	 */
	override fun invoke(index: Int): Any?
	{
		return contentType(items[index])
	}
}
