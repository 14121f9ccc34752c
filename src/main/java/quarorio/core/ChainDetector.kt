package quarorio.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Listens to a stream of audio samples and decides, frame by frame:
 *
 * 1. An onset has started: the level of all but one band jumps above its
 *    own noise floor.
 * 2. The onset is a hit: over the ring window it stays loud, carries little
 *    low-band thump and does not swell a second time.
 * 3. The rattle after a hit has died down ([Event.Quiet]).
 * 4. Two short snaps came with the right gap between them ([Event.Claps]).
 */
class ChainDetector(
    val sampleRate: Double,
    val config: Config = Config(),
) {
    data class Config(
        // band edges in hertz; each neighbouring pair is one band
        val bands: List<Double> = listOf(1000.0, 2000.0, 4000.0, 6000.0, 9000.0, 12000.0),

        // low band used to measure thump, in hertz
        val lowLow: Double = 100.0,
        val lowHigh: Double = 400.0,
        // dB over the floor that makes an onset, and below which it re-arms
        val rise: Double = 28.0,
        val stay: Double = 14.0,
        // lowest noise floor in dB
        val quietest: Double = -110.0,

        // ring window length, share of frames above [stay] a hit needs,
        // most thump a hit may carry, and deafness after a hit
        val ringMs: Double = 350.0,
        val ringShare: Double = 0.8,
        val thump: Double = 15.0,
        val refractoryMs: Double = 1500.0,

        // after a hit: level that counts as quiet, how long it must hold,
        // and the longest wait before quiet is reported anyway
        val quietRise: Double = 10.0,
        val quietMs: Double = 500.0,
        val quietWithinMs: Double = 4000.0,

        // dip and re-rise in dB that marks a second swell within the ring
        val again: Double = 16.0,

        // longest a clap may stay loud, and the allowed gap between two claps
        val clapMs: Double = 250.0,
        val clapGapMin: Double = 150.0,
        val clapGapMax: Double = 450.0,

        // how fast a floor may rise, in dB per second
        val floorUp: Double = 3.0,

        // FFT frame length in samples; a power of two
        val frame: Int = 1024,
    )

    /**
     * A counted event. [at] is milliseconds from the first sample fed in.
     */
    sealed interface Event {
        val at: Double

        /**
         * The start of a putter hit, stamped at the frame it fired rather
         * than the frame the decision was made a little later.
         */
        data class Hit(override val at: Double, val level: Double) : Event

        /** Whatever was rattling has stopped. */
        data class Quiet(override val at: Double) : Event

        /** Two claps with a gap within the configured range. */
        data class Claps(override val at: Double) : Event
    }

    data class Ring(
        val at: Double,
        val level: Double,
        val share: Double,
        val thump: Double,
        val again: Boolean,
    )

    /**
     * Ignores onsets for [milliseconds] from the current frame and drops any
     * ring or clap being tracked. Time is counted in frames, so the gap does
     * not depend on how the input is split into calls.
     */
    fun hold(milliseconds: Double) {
        // max keeps any longer deafness already in force.
        deafUntil = max(deafUntil, frames * hopMs + milliseconds)
        ring = null
        ringing = false
        snapAt = null
        clapAt = null
    }

    /** Whether a ring window is open right now. */
    val isRinging: Boolean get() = ringing

    /** The verdict that last came out, whether or not anything is worth making of it. */
    var last: Ring? = null
        private set

    /** Second-lowest band excess over its floor in the last frame, in dB. */
    var over = 0.0
        private set

    /** Low-band level over the mean band level in the last frame, in dB. */
    var thump = 0.0
        private set

    private val size = config.frame
    private val hop = config.frame / 2
    /**
     * With the default 1024-sample frame at 48000 Hz, the hop is 512 samples, about 10.67 ms.
     */
    private val hopMs = 1000.0 * hop / sampleRate
    private val edges = config.bands.map { bin(it) }
    private val lowLo = bin(config.lowLow)
    private val lowHi = bin(config.lowHigh)

    /**
     * Periodic Hann window.
     */
    private val window = FloatArray(size) {
        (0.5 - 0.5 * cos(2.0 * PI * it / size)).toFloat()
    }
    private val pending = FloatArray(size)
    private var filled = 0
    private val re = FloatArray(size)
    private val im = FloatArray(size)

    // a noise floor per band
    private val floors = DoubleArray(edges.size - 1) { Double.NaN }
    private val excess = DoubleArray(edges.size - 1)

    private var armed = true
    private var snapAt: Double? = null
    private var clapAt: Double? = null
    private var ring: Listening? = null
    private var ringing = false
    private var rattlingSince: Double? = null
    private var quietFrom: Double? = null
    private var deafUntil = 0.0
    private var frames = 0

    /**
     * Clamped to the Nyquist bin. At 48000 Hz with 1024-sample frames, 1000 Hz maps to bin 21 and
     * 12000 Hz to bin 256. At 16000 Hz, both 9000 and 12000 Hz clamp to 512, leaving an empty
     * band.
     */
    private fun bin(hz: Double) = min(size / 2, (hz * size / sampleRate).roundToInt())

    // state of an open ring window
    private class Listening(val t: Double, val end: Double) {
        // The onset frame itself counts as one loud frame out of one.
        var above = 1
        var total = 1
        var thump = 0.0
        var peak = 0.0

        /** Highest level so far, and the lowest level since it. */
        var top = 0.0
        var low = 0.0

        /** Whether the level dipped and rose again by [Config.again]. */
        var again = false
    }

    /**
     * Feeds the samples in [from, until) and returns the events of every
     * frame completed by them. Frames overlap by half.
     */
    fun push(samples: FloatArray, from: Int = 0, until: Int = samples.size): List<Event> {
        // Allocated only once an event appears, so quiet calls return the shared empty list.
        var out: MutableList<Event>? = null
        var i = from
        while (i < until) {
            val n = min(size - filled, until - i)
            samples.copyInto(pending, filled, i, i + n)
            filled += n
            i += n
            // A partial frame stays in pending until a later call completes it.
            if (filled < size) break

            val events = step()
            if (events.isNotEmpty()) {
                if (out == null) out = mutableListOf()
                out.addAll(events)
            }
            // keep the second half as the start of the next frame
            pending.copyInto(pending, 0, hop)
            filled = hop
        }
        return out ?: emptyList()
    }

    // mean power of the bins in [f0, f1), in dB
    private fun level(f0: Int, f1: Int): Double {
        var acc = 0.0
        for (k in f0 until f1) acc += re[k] * re[k].toDouble() + im[k] * im[k].toDouble()
        // Dividing by size squared scales the FFT power, and 1e-20 keeps log10 finite. A silent or
        // empty band reads -200 dB, and max(1, …) avoids dividing by zero when f1 <= f0.
        return 10 * log10(acc / max(1, f1 - f0) / (size.toDouble() * size) + 1e-20)
    }

    private fun step(): List<Event> {
        for (k in 0 until size) {
            re[k] = pending[k] * window[k]
            im[k] = 0f
        }
        transform()
        // Each frame is stamped by its index times hopMs, so timing does not depend on how input
        // is split across calls.
        val t = (frames++) * hopMs

        var broadband = 0.0
        for (b in floors.indices) {
            val lvl = level(edges[b], edges[b + 1])
            // each floor falls quickly and rises at most floorUp dB per second
            floors[b] =
                max(
                    when {
                        // The first frame seeds the floor from its own level, so its excess is 0
                        // and it can never be an onset.
                        floors[b].isNaN() -> lvl
                        // A falling floor closes 20% of the gap each frame. A rising one gains at
                        // most floorUp * hopMs / 1000, about 0.032 dB per frame with the defaults.
                        lvl < floors[b] -> floors[b] + (lvl - floors[b]) * 0.2
                        else -> floors[b] + min(lvl - floors[b], config.floorUp * hopMs / 1000)
                    },
                    config.quietest,
                )
            excess[b] = lvl - floors[b]
            // This averages dB values, not powers.
            broadband += lvl / floors.size
        }
        // second-lowest excess, so all but one band have to rise together
        // This needs at least two bands, so at least three entries in bands, or indexing fails.
        val signature = excess.sortedArray()[1]
        over = signature

        // low-band level over the mean band level
        thump = level(lowLo, lowHi) - broadband
        val onset = signature > config.rise
        val out = mutableListOf<Event>()

        // after a hit, report quiet once the level has stayed low long
        // enough, or once the cap has run out
        rattlingSince?.let { since ->
            if (signature > config.quietRise) quietFrom = null
            else if (quietFrom == null) quietFrom = t
            val settledNow = quietFrom?.let { t - it >= config.quietMs } == true
            val cap = t - since >= config.quietWithinMs
            if (settledNow || cap) {
                rattlingSince = null
                quietFrom = null
                out += Event.Quiet(t)
            }
        }

        // an onset counts only once the level has fallen below stay since the last one
        val fresh = onset && armed
        // Between stay and rise the armed state is left unchanged, so one long swell yields a
        // single onset.
        if (onset) armed = false
        else if (signature < config.stay) armed = true

        // a snap that falls back quickly is a clap; two in the right gap are reported
        snapAt?.let { a ->
            if (signature < config.stay) {
                val partner = clapAt
                // A lone clap, or one with a gap out of range, becomes the first of a new pair.
                clapAt = a
                // The gap is inclusive at both ends, and the event is stamped at the second snap.
                if (partner != null && a - partner in config.clapGapMin..config.clapGapMax) {
                    clapAt = null
                    out += Event.Claps(a)
                }
                snapAt = null
            } else if (t - a > config.clapMs) {
                snapAt = null
                clapAt = null
            }
        }
        // New snaps are ignored while deaf or while a hit is still rattling.
        if (fresh && t >= deafUntil && rattlingSince == null) snapAt = t

        ring?.let { r ->
            r.total += 1
            if (signature > config.stay) r.above += 1
            r.thump += thump
            r.peak = max(r.peak, signature)
            // a second swell after a dip
            if (r.top - r.low >= config.again && signature - r.low >= config.again) r.again = true
            if (signature > r.top) {
                r.top = signature
                r.low = signature
            } else {
                r.low = min(r.low, signature)
            }

            // The window closes on the first frame at or past end. With the defaults that is about
            // 33 frames after the onset.
            if (t >= r.end) {
                ring = null
                ringing = false

                val verdict = Ring(
                    at = r.t,
                    level = r.peak,
                    share = r.above.toDouble() / r.total,
                    thump = r.thump / r.total,
                    again = r.again,
                )
                last = verdict

                // a hit stays loud, carries little thump and does not swell again
                val rejected = verdict.share < config.ringShare ||
                    verdict.thump > config.thump ||
                    verdict.again
                if (!rejected) {
                    // Deafness is measured from the onset frame, not from this later decision
                    // frame.
                    deafUntil = r.t + config.refractoryMs
                    // The quiet cap starts at the decision frame, not at the hit's timestamp.
                    rattlingSince = t
                    quietFrom = null
                    snapAt = null
                    clapAt = null
                    out += Event.Hit(r.t, r.peak)
                }
            }
        } ?: run {
            // open a ring window at a fresh onset
            if (fresh && t >= deafUntil) {
                // This runs only when no window was open at the start of the frame, so a window
                // that closes this frame cannot be replaced until the next one.
                ring = Listening(t, t + config.ringMs).apply {
                    thump = this@ChainDetector.thump
                    peak = signature
                    top = signature
                    low = signature
                }
                ringing = true
            }
        }
        return out
    }

    // in-place radix-2 FFT of re/im
    private fun transform() {
        val n = size
        var j = 0
        // Bit-reversal reordering. It, and the butterflies below, assume size is a power of two.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            val angle = -2.0 * PI / len
            var i = 0
            while (i < n) {
                for (k in 0 until len / 2) {
                    val wr = cos(angle * k).toFloat()
                    val wi = sin(angle * k).toFloat()
                    val ar = re[i + k + len / 2]
                    val ai = im[i + k + len / 2]
                    val tr = ar * wr - ai * wi
                    val ti = ar * wi + ai * wr
                    re[i + k + len / 2] = re[i + k] - tr
                    im[i + k + len / 2] = im[i + k] - ti
                    re[i + k] += tr
                    im[i + k] += ti
                }
                i += len
            }
            len = len shl 1
        }
    }
}
