/*
 * Pushes three seconds of synthesised 48 kHz audio through ChainDetector in one call and checks
 * which events come out. The hit and claps envelopes shared with the app tests shape seeded
 * Gaussian noise, and an optional tone is added unshaped. detector is kept in a field so a test
 * can read its last reading afterwards.
 */
package quarorio.core

import com.solvanex.quarorio.claps
import com.solvanex.quarorio.hit
import java.util.Random
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChainDetectorTest {

    private val rate = 48000.0
    private lateinit var detector: ChainDetector

    /** Three seconds of noise shaped by [loud] over a faint floor, plus a [tone], through a fresh detector. */
    private fun events(
        hold: Double = 0.0,
        tone: (Double) -> Double = { 0.0 },
        loud: (Double) -> Double,
    ): List<ChainDetector.Event> {
        // Seed 3 fixes the noise, so event timings repeat from run to run.
        val random = Random(3)
        val samples = FloatArray(3 * rate.toInt()) {
            val t = it / rate
            (random.nextGaussian() * (1e-4 + loud(t)) + tone(t)).toFloat()
        }
        // hold is applied before the samples go in; in holdKeepsItDeaf, 1500.0 covers the burst at
        // 1000 and no event comes out.
        detector = ChainDetector(rate)
        detector.hold(hold)
        return detector.push(samples)
    }

    /**
     * The burst starts at 1.0 s and the hit is expected at 1000 within 25, so Event.at counts
     * milliseconds.
     */
    private val ring = hit(1.0)

    @Test
    fun aBurstThatStaysLoudIsAHitAtItsOnsetThenQuiet() {
        val heard = events(loud = ring)
        // A hit at the onset, then one Quiet event within the three seconds.
        assertEquals(2, heard.size)
        val hit = heard[0] as ChainDetector.Event.Hit
        assertEquals(1000.0, hit.at, 25.0)
        assertTrue(heard[1] is ChainDetector.Event.Quiet)
    }

    @Test
    fun thumpOrASecondSwellIsNoHit() {
        // A 200 Hz tone at three times the burst envelope, added outside the noise, turns the same
        // burst into a thump; last.thump is expected above 15.
        val thump = { t: Double -> sin(2 * PI * 200 * t) * 3 * ring(t) }
        assertEquals(emptyList<ChainDetector.Event>(), events(tone = thump, loud = ring))
        assertTrue(detector.last!!.thump > 15)
        // A 0.003 step from 1.08 s to 1.16 s over the burst is read as a second swell and flagged
        // by last.again.
        val twice = { t: Double -> if (t >= 1.08 && t < 1.16) 0.003 else ring(t) }
        assertEquals(emptyList<ChainDetector.Event>(), events(loud = twice))
        assertTrue(detector.last!!.again)
    }

    @Test
    fun twoSnapsAreClapsOnlyWithTheGapInRange() {
        val heard = events(loud = claps(1.0))
        assertEquals(1, heard.size)
        // Claps from 1.0 s with the default 0.3 s gap are reported at the second snap, 1300; a 0.6
        // s gap gives no event.
        assertEquals(1300.0, (heard[0] as ChainDetector.Event.Claps).at, 25.0)
        assertEquals(emptyList<ChainDetector.Event>(), events(loud = claps(1.0, gap = 0.6)))
    }

    @Test
    fun holdKeepsItDeaf() {
        assertEquals(emptyList<ChainDetector.Event>(), events(hold = 1500.0, loud = ring))
    }
}
