/*
 * Lazy-list item content that shows a crew's name in bold, followed by a text button that asks the
 * view model to refresh members.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight

internal class CrewMemberActions(
    private val c: CachedCrew,
    private val vm: ServiceViewModel,
    private val busy: State<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
    ) {
        Text(
            c.name,
            fontWeight = FontWeight.Bold
        )
        // busy.value is read in composition, so the button recomposes whenever busy changes and
        // stays disabled while it is true.
        TextButton(vm::refreshMembers, enabled = !busy.value) {
            actionLabel()
        }
    }
}
