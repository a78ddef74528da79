/*
 * Forwards the new nickname to the store's suspending rename.
 */
package com.lorvevo.strideup.submission

internal suspend fun renameUser(
    vm: SubmissionViewModel,
    nick: String,
) {
    vm.store.rename(nick)
}
