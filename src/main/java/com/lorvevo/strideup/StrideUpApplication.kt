package com.lorvevo.strideup

import android.app.Application
import androidx.work.Configuration
import com.lorvevo.strideup.serviceapp.ActivityServices
import com.lorvevo.strideup.serviceapp.CrewPush

/**
 * Starts the service app's process-wide parts, so that its workers and its push service find them ready however the
 * process was started. WorkManager is set up on demand from here (the app declares no initializer of its own).
 */
class StrideUpApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        ActivityServices.init(this)
        CrewPush.init(this)
    }
}
