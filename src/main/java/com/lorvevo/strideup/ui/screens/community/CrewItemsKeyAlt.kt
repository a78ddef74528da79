package com.lorvevo.strideup.ui.screens.community

// Maps a list index to the key of the item at that position
class CrewItemsKeyAlt(
	private val key: (Any?) -> Any,
	private val items: List<*>,
) : (Int) -> Any
{
	// An index outside items throws IndexOutOfBoundsException before key runs.
	override fun invoke(index: Int): Any
	{
		return key(items[index])
	}
}
