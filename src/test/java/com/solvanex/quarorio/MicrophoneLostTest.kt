/*
 * Simulates a failing microphone: the source hands back blocks without writing samples and returns
 * an error on its twentieth read. The banner, the spoken warning and the notification are expected
 * to report the loss, and the listener is expected to reopen after two seconds of looper time. A
 * long run of zeros is then expected to be reported the same way.
 */
package com.solvanex.quarorio

import android.app.Notification
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MicrophoneLostTest {

    /**
     * Advances the main looper two seconds and expects the listener to be hearing again.
     */
    private fun reopens() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(Listener.isHearing)
    }

    @Test
    fun aFailedReadOrFourSecondsOfZerosAreReportedAndTheMicrophoneReopens() {
        var reads = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(5)
                // Each read takes 5 ms, so the failure arrives about 100 ms in; every other read
                // reports a full block it never filled.
                return if (++reads == 20) -1 else size
            }
        })
        val activity = launch()
        voiceReady()
        startListening(activity)

        until { "Not listening — tap here\nno sound is arriving" in activity.words }
        assertTrue("Not listening" in spoken)
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.endsWith("NOT LISTENING — open the app"))
        reopens()

        until { "Not listening — tap here\nonly silence is arriving" in activity.words }
        reopens()
    }
}
