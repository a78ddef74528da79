/*
 * Passes the pause flag unchanged to the store's pauseRun.
 */
package com.lorvevo.strideup.submission

internal suspend fun pauseRun(
    vm: SubmissionViewModel,
    pause: Boolean,
) {
    vm.store.pauseRun(pause)
}
