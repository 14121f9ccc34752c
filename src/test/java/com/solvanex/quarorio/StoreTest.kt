/*
 * Tests Store against the app's SharedPreferences file named quarorio, often reading back through
 * a fresh Store so values are checked after a round trip. It also overwrites the stored strings
 * directly to check that broken data reads as empty or null.
 */
package com.solvanex.quarorio

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import quarorio.core.PracticeSession
import quarorio.core.SessionRecord

@RunWith(RobolectricTestRunner::class)
class StoreTest {

    private val store = Store(app)
    /**
     * A getter, so each use opens the file whose records and live keys Store is expected to write.
     */
    private val kept get() = app.getSharedPreferences("quarorio", Context.MODE_PRIVATE)

    /**
     * Records differ only by startedAt and made: one round holding made, made of 5 attempts.
     */
    private fun record(startedAt: Long, made: Int = 1) = SessionRecord(startedAt, startedAt + 1, 5, listOf(made), made, 5)

    @Test
    fun countIsClampedToOneThroughThirty() {
        store.discsPerRound = 0
        assertEquals(1, store.discsPerRound)
        store.discsPerRound = 50
        assertEquals(30, store.discsPerRound)
    }

    @Test
    fun keepsTheNewest200RecordsFirst() {
        // 201 records are added oldest first; the oldest, startedAt 1, is dropped and the newest
        // comes first.
        for (at in 1L..201L) store.add(record(at))
        val records = Store(app).records
        assertEquals(200, records.size)
        assertEquals(201L, records.first().startedAt)
        assertEquals(2L, records.last().startedAt)
    }

    @Test
    fun anUnreadableRecordsListReadsAsEmpty() {
        store.add(record(1))
        // An entry with only startedAt makes the whole list read as empty, not just that entry.
        kept.edit().putString("records", """[{"startedAt": 1}]""").commit()
        assertEquals(emptyList<SessionRecord>(), store.records)
    }

    @Test
    fun theLiveRoundSurvivesAndABrokenOneReadsAsNull() {
        store.live = PracticeSession(4, 99, listOf(PracticeSession.Round(2, 4)), 3)
        val back = Store(app).live!!
        assertEquals(listOf(4L, 99L, 3L), listOf(back.discsPerRound.toLong(), back.startedAt, back.current.toLong()))
        assertEquals(listOf(PracticeSession.Round(2, 4)), back.rounds)
        // A lone brace is not valid JSON, so live is expected to read as null.
        kept.edit().putString("live", "{").commit()
        assertNull(store.live)
    }

    @Test
    fun removeAndCorrectMatchByStartedAt() {
        store.add(record(1))
        store.add(record(2))
        // The argument's made differs from the stored record's, so the match can only be by
        // startedAt; record 2 becomes 4 made and is marked edited.
        store.correct(record(2, made = 0), made = 4)
        assertEquals(listOf(4, 1), store.records.map { it.made })
        assertEquals(listOf(true, false), store.records.map { it.edited })
        // Removal likewise ignores made and drops the record with startedAt 2.
        store.remove(record(2, made = 3))
        assertEquals(listOf(1L), store.records.map { it.startedAt })
    }
}
