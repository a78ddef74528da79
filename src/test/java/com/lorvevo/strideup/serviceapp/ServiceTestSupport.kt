package com.lorvevo.strideup.serviceapp

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lorvevo.strideup.eventually
import com.lorvevo.strideup.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/** The stand-in server (stubs/server.py), started once for the test run; "mod_kim" may moderate. */
object StubServer {
    val url: String by lazy {
        val root = System.getProperty("project.dir") ?: ".."
        val process = ProcessBuilder("python3", "$root/stubs/server.py", "--port", "0", "--moderators", "mod_kim")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
    }
}

/**
 * The service app as its process starts it, pointed at the stand-in server: the Keystore stand-in, a test
 * WorkManager, and ActivityServices opened afresh on this test's Application (Robolectric keeps the object's state
 * from the test before).
 */
class ServiceApp(private val prepare: (Application) -> Unit = {}) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        AndroidKeyStoreStub.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // Firebase values of the right form, so that it initialises; Google's push service itself is not reached.
        ServiceSettings.of(app).edit().putString("base_url", StubServer.url)
            .putString("firebase_application_id", "1:100200300400:android:0a1b2c3d4e5f6a7b")
            .putString("firebase_api_key", "A" + "x".repeat(38)).putString("firebase_project_id", "stepup-test")
            .putString("firebase_sender_id", "100200300400").commit()
        prepare(app)
        restart()
    }

    /** Opens ActivityServices and CrewPush again, as a new process would. */
    fun restart() {
        runBlocking { if (ActivityServices.startup.state.value != StartupState.Idle) ActivityServices.startup.awaitAttempt() }
        ActivityServices::class.java.getDeclaredField("context").apply { isAccessible = true }.set(ActivityServices, null)
        @Suppress("UNCHECKED_CAST")
        (ServiceStartup::class.java.getDeclaredField("mutable").apply { isAccessible = true }
            .get(ActivityServices.startup) as MutableStateFlow<StartupState>).value = StartupState.Idle
        ActivityServices.init(app)
        settle { ActivityServices.startup.state.value.let { it == StartupState.Ready || it is StartupState.Failed } }
        CrewPush::class.java.getDeclaredField("context").apply { isAccessible = true }.set(CrewPush, null)
        CrewPush.init(app)
        runBlocking { runCatching { CrewPush.coordinator.initialize() } }
    }

    /** Waits for [condition] while the main looper and the background threads run. */
    fun settle(condition: () -> Boolean) = eventually({ ShadowLooper.idleMainLooper() }, condition)

    /** Runs [action] once the view model is free, and waits until it is done. */
    fun ServiceViewModel.act(action: ServiceViewModel.() -> Unit) {
        settle { !busy.value }
        action()
        settle { !busy.value }
    }

    /** Lets the queued syncs run (the test WorkManager holds work until its network constraint is declared met). */
    fun runSync(work: String = "stepup-sync") {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        settle {
            val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(work).get()
            infos.filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            infos.all { it.state.isFinished }
        }
    }

    /** Another runner, straight through the API: registers and returns the session. */
    fun otherRunner(handle: String, password: String = "password2"): AccountSession = runBlocking {
        val body = ActivityServices.api.call(
            "POST", "/auth/register",
            JSONObject().put("handle", handle).put("password", password).put("displayName", handle),
        )
        val user = body.getJSONObject("user")
        AccountSession(user.getString("id"), handle, handle, body.getString("token"), body.getLong("expiresAt"))
    }

    fun call(method: String, path: String, body: JSONObject? = null, session: AccountSession? = null) =
        runBlocking { ActivityServices.api.call(method, path, body, session) }
}

private var handles = 0

/** A handle no earlier test used on the shared server. */
fun uniqueHandle(prefix: String) = "${prefix}_${System.nanoTime() % 1_000_000}_${handles++}"

/** Collects the view model's Room-backed lists, as the screens do, so that they stay up to date. */
fun watch(vm: ServiceViewModel) = CoroutineScope(Dispatchers.Main).launch {
    launch { vm.messages.collect {} }
    launch { vm.outbox.collect {} }
    launch { vm.crews.collect {} }
    launch { vm.runs.collect {} }
}
