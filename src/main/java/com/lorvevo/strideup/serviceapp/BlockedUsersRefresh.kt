/*
 * Function object that, when invoked, calls refreshBlocks on the given view model.
 */
package com.lorvevo.strideup.serviceapp

internal class BlockedUsersRefresh(private val receiver: ServiceViewModel) : Function0<Unit> {
    override operator fun invoke() = receiver.refreshBlocks()
}
