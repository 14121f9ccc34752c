/*
 * Unit tests of PracticeSession's counting and SessionRecord's scoring, run without Android.
 */
package quarorio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScoringTest {

    @Test
    fun endRoundFilesAttemptsAtLeastTheMade() {
        val session = PracticeSession(discsPerRound = 5)
        // Seven made against five discs files the round as 7 of 7, not 7 of 5, and current goes
        // back to 0.
        session.adjust(7)
        assertEquals(PracticeSession.Round(7, 7), session.endRound())
        assertEquals(PracticeSession.Totals(7, 7), session.finished)
        assertEquals(0, session.current)
    }

    @Test
    fun recordCountsTheRoundInProgressOnlyWhenSomethingWasMade() {
        val session = PracticeSession(discsPerRound = 5, startedAt = 10)
        session.made()
        session.endRound()
        // Round 1 files 1 of 5 and current is 0, so record adds nothing more; after two more made,
        // the open round counts too, giving 3 made of 10.
        assertEquals(listOf(1), session.record(20).rounds)
        session.made()
        session.made()
        val record = session.record(20)
        assertEquals(listOf(1, 2), record.rounds)
        assertEquals(3 to 10, record.made to record.attempts)
    }

    @Test
    fun adjustNeverGoesBelowZero() {
        val session = PracticeSession()
        session.made()
        session.adjust(-3)
        assertEquals(0, session.current)
    }

    @Test
    fun percentRoundsToTheNearestWhole() {
        // 7 of 9 is 77.8%, which rounds to 78; zero attempts give 0.
        assertEquals(78, SessionRecord(0, 0, 3, listOf(), 7, 9).percent)
        assertEquals(0, SessionRecord(0, 0, 3, listOf(), 0, 0).percent)
    }

    @Test
    fun correctClampsAndMarksTheRecordEdited() {
        val record = SessionRecord(0, 0, 5, listOf(3), 3, 5)
        val corrected = record.correct(made = 7)
        // Made 7 over 5 attempts lifts attempts to 7; made −2 clamps to 0 and attempts −1 to 1.
        assertEquals(7 to 7, corrected.made to corrected.attempts)
        assertTrue(corrected.edited)
        val emptied = record.correct(made = -2, attempts = -1)
        assertEquals(0 to 1, emptied.made to emptied.attempts)
    }
}
