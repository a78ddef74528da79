/*
 * Starts a run through the view model's store, a suspending call.
 */
package com.lorvevo.strideup.submission

internal suspend fun startRun(vm: SubmissionViewModel) {
    vm.store.startRun()
}
