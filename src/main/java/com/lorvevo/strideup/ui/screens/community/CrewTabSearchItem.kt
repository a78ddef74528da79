/*
 * Lazy-list item that binds a SearchField to the shared queryState, so typing writes the new text
 * back into that state.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CrewTabSearchItem(
    private val queryState: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
            // Reading value subscribes this item to changes, so edits from anywhere recompose it.
            val query = queryState.value
            val state = queryState
            val onQueryChange = remember(state) {
                { newValue: String ->
                    state.value = newValue
                }
            }
            SearchField(query, onQueryChange)
    }
}
