package lt.fenritro.quick

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.android.internal.telephony.ISms
import lt.fenritro.quick.data.db.AppDatabase
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import stubs.BackendStub

/**
 * Shared by the tests: the backend stand-in (one per sandbox, reset before each test, ApiClient
 * pointed at it), a signed-in session, WorkManager started as Android starts it, and waiting on
 * the main looper while the app's coroutines and threads run.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app: QuickApp get() = RuntimeEnvironment.getApplication() as QuickApp
    val stub: BackendStub get() = sharedStub

    @Before
    fun resetStandInAndStatics() {
        stub.reset()
        // WorkManager keeps its network callback's requests in a static: forget earlier tests' ones.
        (Class.forName("androidx.work.impl.constraints.SharedNetworkCallback").getDeclaredField("requests")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Robolectric has no "isms" service, which SmsManager asks for the subscription.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, ReflectionHelpers.createDeepProxy(ISms::class.java))
    }

    @After
    fun closeStatics() {
        // Robolectric keeps statics from test to test within one sandbox.
        AppDatabase::class.java.getDeclaredField("instance").apply {
            isAccessible = true
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true; set(null, null) }
        }
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true; set(null, null) }
    }

    fun signIn() {
        app.session.token = stub.tokenFor(EMAIL, PASSWORD)
        app.session.userName = "Tomas Testuotojas"
        app.session.userEmail = EMAIL
    }

    /** What Android does at process start: the manifest's start-up provider initialises WorkManager. */
    fun startWorkManager() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "lt.fenritro.quick.androidx-startup")
    }

    /** Signs in, starts WorkManager and opens the Compose main window, as a signed-in user's tap does. */
    fun openMainWindow(): MainNavActivity {
        signIn()
        startWorkManager()
        return Robolectric.buildActivity(MainNavActivity::class.java).setup().get()
    }

    /**
     * Reports a validated network to the callbacks registered so far (WorkManager's constraints).
     * WorkManager registers a new callback when its worker starts and stops the worker if that one
     * hears nothing, so [waitForSync] reports again while it waits.
     */
    fun reportNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork ?: return
        val caps = ShadowNetworkCapabilities.newInstance()
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
        ).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        for (callback in shadowOf(cm).networkCallbacks) {
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, caps)
            callback.onBlockedStatusChanged(network, false)
        }
    }

    /** Waits for queued work with a network constraint to run, reporting the network meanwhile. */
    fun waitForSync(what: String, done: () -> Boolean) = waitFor(what) { reportNetwork(); done() }

    /** Idles the main looper until [done] holds, while network calls and Room run on their threads. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    companion object {
        const val EMAIL = "tomas@example.lt"
        const val PASSWORD = "slaptas123"

        private val sharedStub: BackendStub by lazy {
            BackendStub().start().also { System.setProperty("quick.api.url", it.baseUrl) }
        }
    }
}
