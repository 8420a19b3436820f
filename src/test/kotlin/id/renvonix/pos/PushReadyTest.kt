/*
 * Checks AppEnv.isPushReady against whether a FirebaseApp exists when MainActivity starts, since
 * its onCreate computes the push state.
 */
package id.renvonix.pos

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushReadyTest {

    /**
     * Removes the FirebaseApp so later tests start without one.
     */
    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    @Test
    fun pushIsReadyOnlyWhenFirebaseRegistersAnApp() {
        assertEquals("{\"ready\":false}", Page().call("AppEnv", "isPushReady").data)

        // As a build with a Firebase configuration would, before the app starts.
        val options = FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("pos").build()
        // Done before the second Page, whose MainActivity computes the state in onCreate.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), options)
        assertEquals("{\"ready\":true}", Page().call("AppEnv", "isPushReady").data)
    }
}
