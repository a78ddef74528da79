/*
 * Refreshes crew counts right away and then every 30 seconds until the calling coroutine is
 * cancelled.
 */
package com.lorvevo.strideup.serviceapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollCrewCounts(vm: ServiceViewModel) {
    while (isActive) {
        vm.refreshCrewCounts()
        delay(30_000)
    }
}
