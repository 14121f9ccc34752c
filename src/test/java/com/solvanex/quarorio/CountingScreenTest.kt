/*
 * Checks the counting screen's manual buttons and its level meter while the service listens to one
 * synthetic hit.
 */
package com.solvanex.quarorio

import android.os.Looper
import android.widget.ProgressBar
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountingScreenTest {

    @Test
    fun buttonsChangeTheCountAndTheRoundsAndTheMeterMoves() {
        val activity = launch()
        hear(hit(3.0))
        startListening(activity)
        assertTrue(activity.words.containsAll(listOf("0", "Round 1", "No round finished yet", "−1", "+1", "End round", "Finish")))

        // Three +1 and one −1 leave the count at 2; ending the round files 2 of the default 5,
        // shown as 40%, and resets the count to 0.
        repeat(3) { activity.tap("+1") }
        activity.tap("−1")
        assertTrue("2" in activity.words)
        activity.tap("End round")
        assertTrue(activity.words.containsAll(listOf("0", "Round 2", "2 of 5 · 40%")))

        // Each pass moves the main looper's clock on by 100 ms before reading the single
        // ProgressBar, and the loop waits until the hit at 3 s drives its progress above 50.
        until {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            views(activity.window.decorView).filterIsInstance<ProgressBar>().single().progress > 50
        }
    }
}
