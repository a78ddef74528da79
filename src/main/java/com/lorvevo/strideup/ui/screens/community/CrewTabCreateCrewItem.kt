/*
 * Lazy-list item that shows CreateCrewCard and passes onCreateCrew straight through; the item
 * scope goes unused.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CrewTabCreateCrewItem(
    private val onCreateCrew: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
            CreateCrewCard(onCreateCrew)
    }
}
