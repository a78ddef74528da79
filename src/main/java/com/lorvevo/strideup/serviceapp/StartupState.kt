/*
 * Startup status drawn by StartupPage: Failed shows an error with retry, and every other state
 * shows a spinner.
 */
package com.lorvevo.strideup.serviceapp

sealed interface StartupState {
    data object Idle : StartupState
    data class Opening(val stage: StartupStage) : StartupState
    data object Ready : StartupState
    data class Failed(val stage: StartupStage) : StartupState
}
