/*
 * Gives every item a null content type, whatever the item is.
 */
package com.lorvevo.strideup.ui.screens.community

object FlashRunWindowNullContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? = null
}
