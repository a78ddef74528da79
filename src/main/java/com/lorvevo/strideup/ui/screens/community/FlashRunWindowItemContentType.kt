package com.lorvevo.strideup.ui.screens.community

/**
 * Maps a lazy-list index to the content type of the item at that position.
 */
class FlashRunWindowItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        // Uses the same index contract as the key mapper and throws when index is outside items.
        return contentType(items[index])
    }
}
