/*
 * Keeps the app's settings, filed session records and the in-progress PracticeSession as JSON
 * strings in private shared preferences. Each read of records parses the whole stored array again,
 * with no cached copy. add, remove and correct each read that list, build a new one and write it
 * back through the private setter. Records are matched by startedAt, so records sharing a start
 * time are removed or corrected together. Setting live to null deletes the saved session.
 */
package com.solvanex.quarorio

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import quarorio.core.PracticeSession
import quarorio.core.SessionRecord

/**
 * Settings, filed practice records and the round in progress, kept in the
 * app's shared preferences. remove() drops a record; correct() changes its
 * score and leaves an "edited" mark on it.
 */
class Store(context: Context) {

    private val kept = context.applicationContext
        .getSharedPreferences("quarorio", Context.MODE_PRIVATE)

    /**
     * The setter clamps to 1..30, so 50 is saved as 30; the getter falls back to 5 when nothing is
     * stored.
     */
    var discsPerRound: Int
        get() = kept.getInt("discsPerRound", 5)
        set(value) = kept.edit().putInt("discsPerRound", value.coerceIn(1, 30)).apply()

    var voice: Boolean
        get() = kept.getBoolean("voice", true)
        set(value) = kept.edit().putBoolean("voice", value).apply()

    var claps: Boolean
        get() = kept.getBoolean("claps", true)
        set(value) = kept.edit().putBoolean("claps", value).apply()

    var records: List<SessionRecord>
        get() = try {
            val list = JSONArray(kept.getString("records", "[]"))
            (0 until list.length()).map { record(list.getJSONObject(it)) }
        } catch (_: Throwable) {
            // Any failure, in the array or in a single entry, gives an empty list rather than the
            // entries that did parse.
            emptyList()
        }
        private set(value) {
            val list = JSONArray(value.map { json(it) })
            kept.edit().putString("records", list.toString()).apply()
        }

    /** Newest first, at most 200 kept. */
    fun add(record: SessionRecord) {
        // The new record goes in front of at most 199 older ones, so with 200 stored the oldest is
        // dropped.
        records = listOf(record) + records.take(199)
    }

    fun remove(record: SessionRecord) {
        records = records.filterNot { it.startedAt == record.startedAt }
    }

    fun correct(record: SessionRecord, made: Int = record.made, attempts: Int = record.attempts) {
        records = records.map {
            // SessionRecord.correct clamps made to at least 0 and attempts to at least 1 and at
            // least made; made 7 with attempts 5 is saved as 7 of 7.
            if (it.startedAt == record.startedAt) it.correct(made, attempts) else it
        }
    }

    // the round-in-progress (ignore when missing or broken)
    var live: PracticeSession?
        get() = try {
            // A missing key returns null from the getter before any parsing happens.
            val saved = JSONObject(kept.getString("live", null) ?: return null)
            val rounds = saved.getJSONArray("rounds")
            PracticeSession(
                discsPerRound = saved.getInt("discsPerRound"),
                startedAt = saved.getLong("startedAt"),
                rounds = (0 until rounds.length()).map {
                    val pair = rounds.getJSONArray(it)
                    // Each round is stored as a two-element array of made then attempts, matching
                    // the setter.
                    PracticeSession.Round(pair.getInt(0), pair.getInt(1))
                },
                current = saved.getInt("current"),
            )
        } catch (_: Throwable) {
            null
        }
        set(value) {
            if (value == null) kept.edit().remove("live").apply()
            else kept.edit().putString(
                "live",
                JSONObject()
                    .put("discsPerRound", value.discsPerRound)
                    .put("startedAt", value.startedAt)
                    .put("current", value.current)
                    .put("rounds", JSONArray(value.rounds.map { JSONArray(listOf(it.made, it.attempts)) }))
                    .toString(),
            ).apply()
        }

    private fun json(r: SessionRecord) = JSONObject()
        .put("startedAt", r.startedAt)
        .put("endedAt", r.endedAt)
        .put("discsPerRound", r.discsPerRound)
        .put("rounds", JSONArray(r.rounds))
        .put("made", r.made)
        .put("attempts", r.attempts)
        .put("edited", r.edited)

    /**
     * optBoolean reads a missing "edited" key as false; rounds hold only made counts.
     */
    private fun record(o: JSONObject) = SessionRecord(
        startedAt = o.getLong("startedAt"),
        endedAt = o.getLong("endedAt"),
        discsPerRound = o.getInt("discsPerRound"),
        rounds = o.getJSONArray("rounds").let { a -> (0 until a.length()).map { a.getInt(it) } },
        made = o.getInt("made"),
        attempts = o.getInt("attempts"),
        edited = o.optBoolean("edited"),
    )
}
