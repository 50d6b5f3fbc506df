/*
 * Checks the app's lifecycle hooks under Robolectric. A promiseOnUi callback must run on the main
 * looper's thread, R2App.onTerminate must stop Kovenant's worker dispatcher, and
 * DRMManagementActivity must reach RESUMED.
 */
package org.readium.r2.testapp

import android.os.Looper
import androidx.lifecycle.Lifecycle
import org.robolectric.RuntimeEnvironment
import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.ui.promiseOnUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun appStartsKovenantOnCreateAndStopsItOnTerminate() {
        var callbackThread: Thread? = null
        promiseOnUi { callbackThread = Thread.currentThread() }
        // promiseOnUi posts to the main looper, so the callback runs only while runUntil drives
        // that looper.
        assertTrue(runUntil { callbackThread != null })
        assertEquals(Looper.getMainLooper().thread, callbackThread)

        // Captured before onTerminate so that the check applies to the dispatcher that was
        // running.
        val worker = Kovenant.context.workerContext.dispatcher
        (RuntimeEnvironment.getApplication() as R2App).onTerminate()
        assertTrue(worker.stopped)
    }

    @Test
    fun drmManagementActivityOpens() {
        val activity = Robolectric.buildActivity(DRMManagementActivity::class.java).setup().get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    }
}
