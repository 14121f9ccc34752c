/*
 * Checks the ongoing notification the listening service posts: its icon, title and text, the
 * action buttons that change the count and end the round, and the tap intent that opens
 * MainActivity.
 */
package com.solvanex.quarorio

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    /** Presses the notification's button as Android would, delivering its intent to the service. */
    private fun press(service: ListenService, label: String) {
        // Sending the action's PendingIntent only queues a service start under Robolectric; the
        // next line hands that intent to the service that is already running.
        notification.actions.single { it.title == label }.actionIntent.send()
        // startId 2 follows the 1 that service() used for the first start.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    }

    @Test
    fun showsTheCountAndItsButtonsActThroughTheService() {
        val activity = launch()
        hear()
        val service = startListening(activity)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertNotNull(app.getDrawable(notification.smallIcon.resId))
        assertEquals("0 made", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Round 1 · listening", notification.extras.getString(Notification.EXTRA_TEXT))

        // +1, +1, −1 leave one made, which the title then shows.
        press(service, "+1")
        press(service, "+1")
        press(service, "−1")
        assertEquals("1 made", notification.extras.getString(Notification.EXTRA_TITLE))
        press(service, "End round")
        // One of five in round 1 gives 20%, and the text names the new round.
        assertEquals("Round 2 · 1 of 5 · 20% · listening", notification.extras.getString(Notification.EXTRA_TEXT))

        // savedIntent is the Intent the content PendingIntent was built from, so its component
        // shows which activity a tap opens.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
    }
}
