/*
 * Checks that an intent carrying the boolean extra listen starts the listening service, both when
 * it opens the activity and when it reaches one already running; permissions are granted before
 * each test so no prompt intervenes.
 */
package com.solvanex.quarorio

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListenOnRequestTest {

    @Before
    fun allowed() = allow()

    @Test
    fun listenExtraAtLaunchStartsListening() {
        Robolectric.buildActivity(MainActivity::class.java, launcher.putExtra("listen", true)).setup()
        assertEquals(ListenService.START, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun listenExtraToTheRunningActivityStartsListening() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        // A plain launch starts nothing, so the later start can only come from the new intent.
        assertNull(shadowOf(app).nextStartedService)
        controller.newIntent(Intent(launcher).putExtra("listen", true))
        assertEquals(ListenService.START, shadowOf(app).nextStartedService.action)
    }
}
