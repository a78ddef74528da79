/*
 * Wraps PanelBody in Panel as one lazy-list item. The Panel lambda's receiver, a ColumnScope, is
 * passed to PanelBody as its scope.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RecordsItem(
    private val onRecords: () -> Unit,
) : @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Panel { PanelBody(onRecords = onRecords)(this) }
    }
}
