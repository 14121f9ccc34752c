/*
 * Turns both switches off by tapping their labels, checks that Store holds them as false, then
 * starts listening and expects nothing to be spoken.
 */
package com.solvanex.quarorio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwitchesTest {

    @Test
    fun switchesAreStoredAndVoiceOffKeepsItQuiet() {
        val activity = launch()
        voiceReady()
        activity.tap("Say the count out loud")
        activity.tap("Two claps end the round")
        assertFalse(Store(app).voice)
        assertFalse(Store(app).claps)

        hear()
        startListening(activity)
        // Waiting for Round 1 lets the start of counting run before spoken is read.
        until { "Round 1" in activity.words }
        assertEquals(emptyList<String>(), spoken)
    }
}
