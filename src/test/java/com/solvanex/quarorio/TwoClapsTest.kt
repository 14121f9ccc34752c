/*
 * Feeds clap pairs at 3 s and 8 s and a hit at 10 s, switching claps off in between.
 */
package com.solvanex.quarorio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TwoClapsTest {

    @Test
    fun twoClapsEndTheRoundOnlyWhileTheSwitchIsOn() {
        val activity = launch()
        voiceReady()
        hear(claps(3.0), claps(8.0), hit(10.0))
        startListening(activity)

        // The 3 s pair ends round 1 with nothing made, so the report is 0 of 5.
        until { "Round 2" in activity.words }
        assertEquals("0 of 5. Total 0 of 5.", spoken.last())

        // With claps off, the 8 s pair must leave round 2 open while the 10 s hit counts 1; the 15
        // s limit allows for that hit arriving in real time.
        Store(app).claps = false
        until(15) { "1" in activity.words }
        assertTrue("Round 2" in activity.words)
    }
}
