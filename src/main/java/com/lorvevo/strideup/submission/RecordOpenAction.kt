/*
 * Binds one run to the open callback as a no-argument click handler.
 */
package com.lorvevo.strideup.submission

internal class RecordOpenAction(
    private val onOpen: (DemoRun) -> Unit,
    private val run: DemoRun,
) : () -> Unit {
    override fun invoke() = onOpen(run)
}
