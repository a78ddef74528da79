package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Search item that reads and writes the shared queryState, so edits here reach every reader of
 * that state.
 */
internal class CrewTabSearchItem(
    private val queryState: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1942332756,
                    changed,
                    -1,
                    "com.lorvevo.strideup.ui.screens.community.CrewTab.<anonymous>.<anonymous>.<anonymous> (CommunityScreen.kt:500)",
                )
            }
            // Reading value here subscribes this item to query edits, so each keystroke recomposes
            // it.
            val query = queryState.value
            composer.startReplaceGroup(670490750)
            val state = queryState
            // The setter is rebuilt only when a different state object arrives, and the same state
            // keeps one lambda instance.
            val queryChanged = composer.changed(state)
            var onQueryChange = composer.rememberedValue()
            if (queryChanged or (onQueryChange == Composer.Empty)) {
                onQueryChange = { newValue: String ->
                    state.value = newValue
                }
                composer.updateRememberedValue(onQueryChange)
            }
            composer.endReplaceGroup()
            // Defaults mask 4 marks the third argument as defaulted, so the passed null is not
            // used.
            SearchField(query, onQueryChange as (String) -> Unit, null, composer, 0, 4)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
