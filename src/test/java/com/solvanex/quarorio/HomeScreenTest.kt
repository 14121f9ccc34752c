/*
 * Launches the app as the launcher would, then checks the theme's accent colour and the texts of a
 * home screen with no stored sessions.
 */
package com.solvanex.quarorio

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @Test
    fun opensOnTheThemeWithTitleControlsAndNoSessions() {
        val activity = launch()
        val accent = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent))
        assertEquals(Color.parseColor("#3ddc84"), accent.getColor(0, 0))
        val words = activity.words
        // 5 is the per-round count between the − and + steppers when nothing has been stored.
        for (expected in listOf("QuaroRio", "Start listening", "−", "5", "+",
            "Say the count out loud", "Two claps end the round", "SESSIONS", "None yet.")) {
            assertTrue(expected, expected in words)
        }
    }
}
