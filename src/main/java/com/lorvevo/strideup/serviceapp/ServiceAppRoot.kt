package com.lorvevo.strideup.serviceapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** The service app: its start-up until the store is open, then its pages. */
@Composable
fun ServiceAppRoot() {
    val startup by ActivityServices.startup.state.collectAsStateWithLifecycle()
    if (startup != StartupState.Ready) {
        StartupPage(startup, ActivityServices::retryStartup)
        return
    }
}
