package com.lorvevo.strideup

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.ui.guide.GuideTour
import kotlinx.coroutines.runBlocking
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

/**
 * Waits up to five seconds for [condition], letting the main looper and the background threads (Room, DataStore)
 * run in between; compose's waitUntil gives the latter no time when the condition itself blocks.
 */
fun eventually(idle: () -> Unit, condition: () -> Boolean) {
    repeat(50) {
        if (condition()) return
        idle()
        Thread.sleep(100)
    }
    throw AssertionError("condition not met in 5 s")
}

/** The game app as a returning runner has it: its data layer ready and the first-launch guide already seen. */
open class GuideSeen : ExternalResource() {
    override fun before(): Unit = runBlocking {
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
        ServiceLocator.userPrefs.setGuideSeen()
        GuideTour.stop()
    }
}
