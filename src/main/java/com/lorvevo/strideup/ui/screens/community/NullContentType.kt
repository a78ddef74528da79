/*
 * Content-type function that returns null for any item it gets.
 */
package com.lorvevo.strideup.ui.screens.community

private object NullContentType : ((Nothing?) -> Nothing?) {
	override fun invoke(it: Nothing?): Nothing? = null
}
