package com.lorvevo.strideup.ui.screens.walk

private class ClearRewardReference(
    private val viewModel: WalkViewModel,
) : () -> Unit {
    /**
     * Forwards each call to the view model's clearReward.
     */
    override fun invoke() {
        viewModel.clearReward()
    }
}
