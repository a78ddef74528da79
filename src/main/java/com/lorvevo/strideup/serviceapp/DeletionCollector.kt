/*
 * Reacts to each non-null account deletion by bumping the cache revision and closing the open
 * crew; null emissions do nothing.
 */
package com.lorvevo.strideup.serviceapp

import kotlinx.coroutines.flow.FlowCollector

internal class DeletionCollector(
    private val model: ServiceViewModel,
) : FlowCollector<AccountDeletion?> {
    override suspend fun emit(deletion: AccountDeletion?) {
        if (deletion != null) {
            model.cacheRevision.incrementAndGet()
            model.openCrew(null)
        }
    }
}
