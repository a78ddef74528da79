package com.lorvevo.strideup.serviceapp


internal class ServiceViewModelLogout(private val receiver: Any?) : Function0<Unit> {
    /**
     * Calls logout() on the bound receiver, which must be a ServiceViewModel.
     */
    override fun invoke() {
        (this.receiver as ServiceViewModel).logout()
    }
}
