/*
 * A stored live session comes back on launch behind a not-listening banner. Tapping the banner
 * restarts listening, and the hit at 3 s should raise the count in the same round.
 */
package com.solvanex.quarorio

import android.Manifest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quarorio.core.PracticeSession

@RunWith(RobolectricTestRunner::class)
class ResumeTest {

    @Test
    fun aRoundInProgressComesBackAndGoesOnCounting() {
        // Round 1 filed as 3 of 5 with 2 counted in the current round, so the screen shows 60%,
        // Round 2 and 2.
        Store(app).live = PracticeSession(5, 1_000, listOf(PracticeSession.Round(3, 5)), 2)
        val activity = launch()
        val banner = "Not listening — tap here\nThe app was closed"
        assertTrue(activity.words.containsAll(listOf(banner, "2", "Round 2", "3 of 5 · 60%")))

        hear(hit(3.0))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.tap(banner)
        service()
        until { "3" in activity.words }
        assertTrue("Round 2" in activity.words)
        assertTrue(banner !in activity.words)
    }
}
