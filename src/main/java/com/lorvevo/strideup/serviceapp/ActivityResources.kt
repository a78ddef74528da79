/*
 * Groups the four service objects that startup opens and publishes together.
 */
package com.lorvevo.strideup.serviceapp

data class ActivityResources(
    val store: ActivityStore,
    val vault: SessionVault,
    val api: ServiceApi,
    val deletions: AccountDeletionCoordinator
)
