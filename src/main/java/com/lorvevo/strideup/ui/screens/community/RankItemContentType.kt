package com.lorvevo.strideup.ui.screens.community

private class RankItemContentType(
	private val contentType: (Nothing?) -> Any?,
	private val items: List<Nothing?>,
) : ((Int) -> Any?) {
	/**
	 * Looks up the item at p1 and returns its content type; out-of-range throws.
	 */
	override fun invoke(p1: Int): Any? = contentType(items.get(p1))
}
