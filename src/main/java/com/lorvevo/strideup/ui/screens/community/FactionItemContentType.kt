/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package com.lorvevo.strideup.ui.screens.community

private class FactionItemContentType(
	private val contentType: (Nothing?) -> Any?,
	private val items: List<Nothing?>,
) : ((Int) -> Any?) {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
