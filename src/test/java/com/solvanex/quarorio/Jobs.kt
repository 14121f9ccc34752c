/*
 * Every helper runs on the test thread against Robolectric's paused main looper, so each tap is
 * followed by idle to run what the tap posted. The microphone source installed by hear sleeps in
 * real time, which is why until polls against the wall clock rather than looper time. Tests
 * install that source and answer the speech engine before they rely on sound or speech, and
 * service builds the listening service from the start request the activity queued.
 */
package com.solvanex.quarorio

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Random
import kotlin.math.exp
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

// Steps that the job tests share: start the app as the launcher does, read and tap the screen,
// feed the microphone and answer for the speech engine.

val app: Application get() = RuntimeEnvironment.getApplication()

/** The intent the launcher sends to open the app. */
val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

/**
 * setup takes the activity through create, start, resume and visible, so the returned activity is
 * already on screen.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()

/**
 * Runs every task already due on the paused main looper without moving its clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Depth-first with the root first, so the list follows the view tree; callers that index into it,
 * such as the dialog stepper lookup, rely on that order.
 */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

fun words(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

val Activity.words get() = words(window.decorView)

/**
 * Buttons match too, since they are TextViews; only an exact whole-text match counts, and no match
 * throws NoSuchElementException.
 */
fun tap(root: View, words: String) {
    views(root).filterIsInstance<TextView>().first { it.text.toString() == words }.performClick()
    idle()
}

fun Activity.tap(words: String) = tap(window.decorView, words)

/** Answers for the speech engine, which Robolectric never starts by itself. */
fun voiceReady() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

/**
 * Reads only from the last TextToSpeech created, so it sees only what that engine was asked to
 * speak.
 */
val spoken: List<String> get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

/** Grants the permissions the app asks for, as the user would. */
fun allow() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

/** Taps "Start listening" with the microphone allowed, and starts the service the way Android would. */
fun startListening(activity: Activity): ListenService {
    allow()
    activity.tap("Start listening")
    return service()
}

fun service(): ListenService {
    // Robolectric queues the start request without running the service, so the intent is taken
    // from the queue and the service is built and started by hand, with flags 0 and startId 1.
    val intent = shadowOf(app).nextStartedService
    val service = Robolectric.buildService(ListenService::class.java, intent).create().startCommand(0, 1).get()
    idle()
    return service
}

/**
 * single fails unless exactly one notification is posted, so the service is expected to update its
 * one notification in place.
 */
val notification get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

/** Runs the main looper until [done] holds, for at most [seconds] of real time. */
fun until(seconds: Int = 10, done: () -> Boolean) {
    // Bounded by wall time because the sound comes from a source that sleeps in real time.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        idle()
        if (done()) return
        // The pause gives the sleeping reads time to advance between polls.
        Thread.sleep(20)
    }
    fail("not reached in $seconds s")
}

/** A putter in the chains at [start] seconds: a loud noise burst that dies away over 0.45 s. */
fun hit(start: Double) = { t: Double -> if (t >= start && t < start + 0.45) 0.3 * exp(-2 * (t - start)) else 0.0 }

/** Two 30 ms claps, [gap] seconds apart, from [start] seconds. */
fun claps(start: Double, gap: Double = 0.3) =
    { t: Double -> if ((t - start) in 0.0..0.03 || (t - start - gap) in 0.0..0.03) 0.3 else 0.0 }

/**
 * The microphone hears noise shaped by the sum of [sounds], functions of the seconds since it
 * first read, over a faint noise floor, at about the pace of real sound.
 */
fun hear(vararg sounds: (Double) -> Double) {
    // Fixed seed, so the noise is the same on every run.
    val random = Random(7)
    var n = 0L
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
            // Sleeping for the block's length at 48 kHz paces the reads like a real microphone:
            // 4800 samples take 100 ms.
            Thread.sleep(size * 1000L / 48000)
            for (i in offset until offset + size) {
                // n keeps counting across reads, so t is seconds since the first read; with
                // hit(3.0) the burst begins at sample 144000.
                val t = n++ / 48000.0
                // Gaussian noise scaled by the 1e-4 floor plus the summed envelopes; with no
                // sounds, only the faint floor is heard.
                data[i] = (random.nextGaussian() * (1e-4 + sounds.sumOf { it(t) })).toFloat()
            }
            return size
        }
    })
}
