/*
 * Grants the microphone and taps Start listening, then checks four things: the service is in the
 * foreground and hearing, the engine said Counting, the screen shows Round 1, and the window keeps
 * the screen on.
 */
package com.solvanex.quarorio

import android.view.WindowManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartListeningTest {

    @Test
    fun grantedMicrophoneStartsTheServiceAndTheCountingScreen() {
        val activity = launch()
        voiceReady()
        hear()
        val service = startListening(activity)

        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(Listener.isHearing)
        assertTrue("Counting" in spoken)
        assertTrue("Round 1" in activity.words)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }
}
