package com.lorvevo.strideup.ui.screens.walk

internal class ClearRewardReference(
    private val viewModel: WalkViewModel,
) : () -> Unit {
    /**
     * Forwards each call to the view model's dismissRunResult.
     */
    override fun invoke() {
        viewModel.dismissRunResult()
    }
}
