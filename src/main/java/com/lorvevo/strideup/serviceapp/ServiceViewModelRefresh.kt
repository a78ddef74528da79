package com.lorvevo.strideup.serviceapp

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ServiceViewModelRefresh(receiver: Any?) : FunctionReferenceImpl(0, receiver, ServiceViewModel::class.java, "refresh", "refresh()V", 0), Function0<Unit> {
    /**
     * Calls refresh() on the bound receiver, which must be a ServiceViewModel.
     */
    override fun invoke() {
        (this.receiver as ServiceViewModel).refresh()
    }
}
