/*
 * Drives a round by sound alone: two synthetic hits reach the microphone, and the test waits for
 * the screen, the notification title and the speech engine to reflect each count until the round
 * fills.
 */
package com.solvanex.quarorio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountingHitsTest {

    @Test
    fun eachHitIsCountedAndSpokenAndAFullRoundEnds() {
        // Two per round, so the hits at 3 s and 5 s fill round 1 and the screen moves on to round
        // 2.
        Store(app).discsPerRound = 2
        val activity = launch()
        voiceReady()
        hear(hit(3.0), hit(5.0))
        startListening(activity)

        until { "1" in activity.words }
        assertEquals("1 made", notification.extras.getString("android.title"))
        until { "1" in spoken }

        until { "Round 2" in activity.words }
        assertTrue("2 of 2 · 100%" in activity.words)
        assertEquals("2 of 2. Total 2 of 2.", spoken.last())
    }
}
