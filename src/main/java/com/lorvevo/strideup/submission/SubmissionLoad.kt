/*
 * Wraps the view model's load as a no-argument function object.
 */
package com.lorvevo.strideup.submission

internal class SubmissionLoad(
    private val vm: SubmissionViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.load()
    }
}
