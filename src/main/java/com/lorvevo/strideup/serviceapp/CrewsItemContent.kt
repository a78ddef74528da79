/*
 * Draws the crew at a lazy-list index as a full-width outlined card whose click opens that crew,
 * passing the unread-count map state to the card body.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class CrewsItemContent(private val items: List<CachedCrew>, private val vm: ServiceViewModel, private val unread: State<Map<String, Int>>) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val crew = items[index]

        // Remembered per vm and crew, so recomposition reuses the same click lambda.
        val onClick = remember(vm, crew) { { vm.openCrew(crew) } }
        OutlinedCard(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
        ) { CrewsPageCrewCardContent(crew, unread) }
    }
}
