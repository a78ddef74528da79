package com.lorvevo.strideup

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * Robolectric gives each test a new Application but keeps static state. AndroidViewModelFactory keeps the first
 * test's Application in a static, so view models would see the first test's data: this rule forgets it.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
