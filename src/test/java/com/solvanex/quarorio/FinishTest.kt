/*
 * Finishing a session, with one older record already stored: two rounds are counted by hand and
 * Finish is tapped, and the new session is expected ahead of the old one, with the live session
 * cleared and the service stopped.
 */
package com.solvanex.quarorio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quarorio.core.SessionRecord

@RunWith(RobolectricTestRunner::class)
class FinishTest {

    @Test
    fun finishFilesTheSessionAndListsItFirst() {
        Store(app).add(SessionRecord(1_000, 2_000, 5, listOf(1), 1, 5))
        val activity = launch()
        hear()
        val service = startListening(activity)
        // Round 1 ends at 3 of 5 and round 2 stands at 1 when Finish is tapped, so the new row
        // reads 4 of 10 · 40%, because the open round still counts its 5 attempts.
        repeat(3) { activity.tap("+1") }
        activity.tap("End round")
        activity.tap("+1")
        activity.tap("Finish")

        val rows = activity.words.filter { " · " in it }
        assertEquals(2, rows.size)
        assertTrue(rows[0], rows[0].startsWith("4 of 10 · 40%\n"))
        assertTrue(rows[1], rows[1].startsWith("1 of 5 · 20%\n"))
        assertNull(Store(app).live)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
