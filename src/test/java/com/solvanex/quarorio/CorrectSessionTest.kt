/*
 * Exercises the session correction dialog through the real activity. A stored record's list row is
 * tapped, and the dialog that tap opens is reached through Robolectric's latest alert dialog. That
 * same dialog also offers removal, which the test expects to need two presses.
 */
package com.solvanex.quarorio

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import quarorio.core.SessionRecord

@RunWith(RobolectricTestRunner::class)
class CorrectSessionTest {

    @Test
    fun aPastSessionIsCorrectedAndRemovedOnTheSecondPress() {
        // Seven made of eight attempts, so the row reads 88%, since 87.5 rounds to the nearest
        // whole.
        Store(app).add(SessionRecord(1_000, 2_000, 4, listOf(3, 4), 7, 8))
        val activity = launch()
        activity.words.single { it.startsWith("7 of 8 · 88%\n") }.let { activity.tap(it) }

        var dialog = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        // Picks the row-th button carrying that sign in view-tree order, so row 0 is the first
        // stepper in the dialog and row 1 the second.
        fun press(sign: String, row: Int) {
            views(dialog).filterIsInstance<Button>().filter { it.text == sign }[row].performClick()
        }
        // Pressing the second stepper twice from 8 is expected to stop at the first stepper's 7,
        // which leaves exactly two texts reading 7.
        press("−", 1)
        press("−", 1)
        assertEquals(listOf("7", "7"), words(dialog).filter { it == "7" })
        // Raising made to 8 lifts the attempts along with it, giving 8 of 8 and 100%, now marked
        // as edited.
        press("+", 0)
        tap(dialog, "Done")
        assertTrue(activity.words.any { it.startsWith("8 of 8 · 100% (edited)\n") })

        activity.tap(activity.words.single { it.startsWith("8 of 8") })
        dialog = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        tap(dialog, "Remove this session")
        // After the first press the record must still be stored; only the relabelled second press
        // removes it.
        assertEquals(1, Store(app).records.size)
        tap(dialog, "Press again to remove")
        assertTrue("None yet." in activity.words)
    }
}
