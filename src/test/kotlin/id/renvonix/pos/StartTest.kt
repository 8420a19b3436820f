/*
 * Starts the app through Page and checks that both registered plugins answer calls posted through
 * the bridge's message handler.
 */
package id.renvonix.pos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startedAppAnswersBothPluginsThroughTheBridge() {
        val page = Page()
        // Only success is checked, since readiness depends on Firebase.
        assertEquals(true, page.call("AppEnv", "isPushReady").getBoolean("success"))
        assertFalse(page.printer("status").getJSONObject("data").getBoolean("connected"))
    }
}
