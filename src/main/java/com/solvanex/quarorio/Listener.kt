package com.solvanex.quarorio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.util.Log
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import quarorio.core.ChainDetector
import quarorio.core.PracticeSession

/**
 * Owns the microphone, the running session and the spoken calls, and counts
 * chain hits heard by the detector.
 */
object Listener {

    private const val TAG = "QuaroRio"
    private const val RATE = 48000

    lateinit var store: Store
        private set

    /** The running session, or null while nothing is being counted. */
    var session: PracticeSession? = null
        private set

    /** Whether the microphone is open and being read. */
    var isHearing = false
        private set

    /** Why sound has stopped arriving, in words fit to be shown. */
    var problem: String? = null
        private set

    /** Called whenever the state changes. */
    val watchers = mutableListOf<() -> Unit>()

    private lateinit var context: Context
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var record: AudioRecord? = null

    // The detector is shared between the audio thread and the main thread.
    private val lock = Any()
    private var detector: ChainDetector? = null

    @Volatile
    var over = 0.0
        private set

    /**
     * True while hits have been counted but the count has not yet been spoken.
     */
    private var unsaid = false
    private var voice: TextToSpeech? = null
    private var voiceReady = false

    // When the microphone was last opened; a retry after a loss waits until
    // two seconds have passed since then.
    private var openedAt = 0L

    fun attach(context: Context) {
        // Later calls keep the first application context, which outlives any service or activity.
        if (this::context.isInitialized) return
        this.context = context.applicationContext
        store = Store(this.context)
        session = store.live
        // A stored live session means the process ended mid-session and the microphone is not
        // open.
        if (session != null) problem = "The app was closed"
        voice = TextToSpeech(this.context) { status ->
            voiceReady = status == TextToSpeech.SUCCESS
            voice?.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
        }
    }

    fun start() {
        // A restored session is resumed rather than replaced.
        if (session == null) session = PracticeSession(store.discsPerRound)
        store.live = session
        open("start")
        say("Counting")
    }

    fun adjust(by: Int) {
        val s = session ?: return
        s.adjust(by)
        store.live = s
        changed()
    }

    fun endRound() {
        val s = session ?: return
        val round = s.endRound()
        // The round summary covers any pending hits, so a later Quiet must not speak the count
        // again.
        unsaid = false
        store.live = s
        changed()
        val finished = s.finished
        say("${round.made} of ${round.attempts}. Total ${finished.made} of ${finished.attempts}.")
    }

    fun finish() {
        // Only a record with at least one attempt is saved. Empty sessions are dropped.
        session?.let { s -> s.record().takeIf { it.attempts > 0 }?.let { store.add(it) } }
        session = null
        store.live = null
        close()
        problem = null
        changed()
    }

    private fun open(why: String) {
        // Closing first leaves at most one recorder. The old reader thread exits because
        // this.record no longer matches it.
        close()
        openedAt = SystemClock.elapsedRealtime()
        try {
            val raw = context.getSystemService(AudioManager::class.java)
                .getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
            val source = if (raw) MediaRecorder.AudioSource.UNPROCESSED
            else MediaRecorder.AudioSource.VOICE_RECOGNITION

            // A non-positive minimum buffer size means this rate and format are unsupported.
            val minBuffer = AudioRecord.getMinBufferSize(
                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT,
            ).also { check(it > 0) { "This phone gives no sound at $RATE Hz" } }

            val record = AudioRecord.Builder()
                .setAudioSource(source)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                        .build(),
                )
                .setBufferSizeInBytes(max(minBuffer, 16384))
                .build()
            check(record.state == AudioRecord.STATE_INITIALIZED) { "The microphone could not be opened" }
            record.startRecording()
            // A recorder that does not start recording means something else
            // has the microphone.
            check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                "Something else has the microphone"
            }

            val next = ChainDetector(RATE.toDouble())
            // Hold the detector off for a moment after opening.
            next.hold(2500.0)
            synchronized(lock) { detector = next }

            // This must be set before the thread starts, because the read loop runs only while
            // this.record is its recorder.
            this.record = record
            isHearing = true
            problem = null
            Log.i(TAG, "opened ($why), source ${if (raw) "unprocessed" else "voice recognition"}")

            thread(name = "quarorio-audio") { read(record, next) }
        } catch (e: Exception) {
            close()
            problem = e.message ?: "The microphone could not be opened"
            Log.e(TAG, "not opened ($why): $problem")
        }
        changed()
    }

    private fun close() {
        record?.let {
            // Stop can throw, and release must still run.
            runCatching { it.stop() }
            it.release()
        }
        record = null
        synchronized(lock) { detector = null }
        isHearing = false
    }

    private fun read(record: AudioRecord, detector: ChainDetector) {
        val samples = FloatArray(1024)
        var peak = 0f
        var loudest = 0.0
        var window = 0
        var runOfZeros = 0

        while (this.record === record) {
            val n = runCatching { record.read(samples, 0, samples.size, AudioRecord.READ_BLOCKING) }
                .getOrDefault(-1)
            // Close may have happened during the blocking read.
            if (this.record !== record) return

            // A failed read, or four seconds of nothing but zeros, counts as
            // losing the microphone.
            if (n <= 0) {
                // Posted because lost changes state that the main thread owns.
                main.post { lost(record, "no sound is arriving") }
                return
            }
            // The run of zeros carries across reads. Four seconds is 192000 samples at 48 kHz.
            if (samples.copyOf(n).all { it == 0f }) runOfZeros += n else runOfZeros = 0
            if (runOfZeros > RATE * 4) {
                main.post { lost(record, "only silence is arriving") }
                return
            }

            val heard = synchronized(lock) { detector.push(samples, 0, n) }
            over = detector.over
            for (i in 0 until n) {
                peak = max(peak, abs(samples[i]))
                loudest = max(loudest, over)
            }
            window += n

            // Every two seconds of sound, log how loud it has been.
            if (window >= RATE * 2) {
                // The 1e-9 avoids log10(0). Pure silence logs about −180 dBFS.
                val dbfs = 20f * log10(peak + 1e-9f)
                Log.d(TAG, "hears: loudest ${dbfs.toInt()} dBFS, most ${loudest.toInt()} dB over its quiet")
                peak = 0f
                loudest = 0.0
                window = 0
            }

            if (heard.isNotEmpty()) main.post {
                // Events are dropped if the recorder was replaced between post and run.
                if (this.record === record) for (event in heard) heard(event)
            }
        }
    }

    private fun heard(event: ChainDetector.Event) {
        val s = session ?: return
        when (event) {
            is ChainDetector.Event.Hit -> {
                Log.i(TAG, "hit at ${event.at.toInt()} ms, +${event.level.toInt()} dB")
                s.made()
                store.live = s
                unsaid = true
                changed()
            }

            is ChainDetector.Event.Quiet -> if (unsaid) {
                unsaid = false
                // A full round is ended and announced instead of the count.
                if (s.isFull) endRound() else say("${s.current}")
            }

            is ChainDetector.Event.Claps -> {
                // Two claps end the round when the setting allows it.
                Log.i(TAG, "two claps at ${event.at.toInt()} ms")
                if (store.claps) {
                    endRound()
                }
            }
        }
    }

    private fun lost(record: AudioRecord, why: String) {
        // Ignores reports from a recorder that has already been replaced, and does nothing once
        // the session is over.
        if (this.record !== record || session == null) return
        Log.w(TAG, "lost: $why")
        close()
        problem = why
        changed()
        // Said aloud, since nobody may be looking at the screen.
        if (voiceReady && store.voice) voice?.speak("Not listening", TextToSpeech.QUEUE_ADD, null, "lost")

        // Reopen no sooner than two seconds after the last open.
        val wait = (2000 - (SystemClock.elapsedRealtime() - openedAt)).coerceAtLeast(0)
        // Lost 500 ms after opening, this waits 1500 ms; lost after more than 2 s, it waits 0. It
        // skips the reopen if the session ended or the microphone was already reopened.
        main.postDelayed({ if (session != null && this.record == null) open("lost: $why") }, wait)
    }

    /** Opens the microphone again on request while a session runs. */
    fun reopen() {
        if (session != null) open("asked")
    }

    private fun say(words: String) {
        Log.i(TAG, "says $words")
        // Hold the detector off while longer words are spoken, for longer
        // the longer they are.
        if (words.length > 3) {
            // "7" holds nothing, "Counting" (8 characters) holds 2500 ms, and a round summary over
            // 12 characters holds 4000 ms.
            synchronized(lock) { detector?.hold(if (words.length > 12) 4000.0 else 2500.0) }
        }
        // Until the speech engine reports success, say only logs.
        if (store.voice && voiceReady) {
            voice?.speak(words, TextToSpeech.QUEUE_ADD, null, words)
        }
    }

    private fun changed() {
        // A copy, so a watcher may add or remove watchers while being called.
        for (watcher in watchers.toList()) watcher()
    }
}
