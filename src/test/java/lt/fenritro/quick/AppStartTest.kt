/*
 * Checks a cold start with no saved session. HomeActivity is created without signIn and must
 * launch LoginActivity and mark itself finishing.
 */
package lt.fenritro.quick

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AppStartTest : AppTestBase() {
    @Test
    fun launcherWithoutSessionOpensLogin() {
        // Guards that the test runs under the manifest's QuickApp and not under a plain
        // Application.
        assertTrue(RuntimeEnvironment.getApplication() is QuickApp)
        val home = Robolectric.buildActivity(HomeActivity::class.java).create().get()
        val next: Intent = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(home.isFinishing)
    }
}
