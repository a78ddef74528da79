package com.lorvevo.strideup.ui.screens.community

/**
 * Maps a lazy-list index to the key of the item at that position.
 */
class FlashRunWindowItemKey(
	private val key: Function1<Any?, Any>,
	private val items: List<Any?>,
) : Function1<Int, Any> {
	override operator fun invoke(index: Int): Any {
		// Throws IndexOutOfBoundsException if index is outside items, and keys must be unique
		// within the list.
		return key(items[index])
	}
}
