package com.lorvevo.strideup.serviceapp

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ServiceViewModelLogout(receiver: Any?) : FunctionReferenceImpl(0, receiver, ServiceViewModel::class.java, "logout", "logout()V", 0), Function0<Unit> {
    /**
     * Calls logout() on the bound receiver, which must be a ServiceViewModel.
     */
    override fun invoke() {
        (this.receiver as ServiceViewModel).logout()
    }
}
