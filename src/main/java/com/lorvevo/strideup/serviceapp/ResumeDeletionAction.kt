/*
 * Wraps the view model's resumeDeletion call as a no-argument callback.
 */
package com.lorvevo.strideup.serviceapp

internal class ResumeDeletionAction(private val model: ServiceViewModel) : () -> Unit {
    override fun invoke() {
        model.resumeDeletion()
    }
}
