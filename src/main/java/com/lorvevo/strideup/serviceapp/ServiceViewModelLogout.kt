package com.lorvevo.strideup.serviceapp


internal class ServiceViewModelLogout(private val receiver: ServiceViewModel) : Function0<Unit> {
    /**
     * Calls logout() on the bound view model.
     */
    override fun invoke() {
        receiver.logout()
    }
}
