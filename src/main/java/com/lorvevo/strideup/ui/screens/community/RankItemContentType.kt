package com.lorvevo.strideup.ui.screens.community

private class RankItemContentType(
	private val contentType: (Nothing?) -> Any?,
	private val items: List<Nothing?>,
) : ((Int) -> Any?) {
	/**
	 * Looks up the item at index and returns its content type; out-of-range throws.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
