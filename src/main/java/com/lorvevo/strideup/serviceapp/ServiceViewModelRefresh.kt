package com.lorvevo.strideup.serviceapp


internal class ServiceViewModelRefresh(private val receiver: ServiceViewModel) : Function0<Unit> {
    /**
     * Calls refresh() on the bound view model.
     */
    override fun invoke() {
        receiver.refresh()
    }
}
