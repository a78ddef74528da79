package com.lorvevo.strideup.serviceapp


internal class ServiceViewModelRefresh(private val receiver: Any?) : Function0<Unit> {
    /**
     * Calls refresh() on the bound receiver, which must be a ServiceViewModel.
     */
    override fun invoke() {
        (this.receiver as ServiceViewModel).refresh()
    }
}
