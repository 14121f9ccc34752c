/*
 * Moves the home-screen count from 5 up to 6, then presses down six times and checks that it stops
 * at 1 and is stored.
 */
package com.solvanex.quarorio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PuttersPerRoundTest {

    @Test
    fun stepperChangesTheStoredCountWithinItsRange() {
        val activity = launch()
        activity.tap("+")
        assertTrue("6" in activity.words)
        // Six presses from 6 would reach 0, so ending on 1 shows the lower clamp.
        repeat(6) { activity.tap("−") }
        assertTrue("1" in activity.words)
        assertEquals(1, Store(app).discsPerRound)
    }
}
