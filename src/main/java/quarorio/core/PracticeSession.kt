package quarorio.core

/**
 * The live state of one practice session.
 *
 * Rounds are scored as made-of-attempts and nothing more.
 */
class PracticeSession(
    val discsPerRound: Int = 5,
    val startedAt: Long = System.currentTimeMillis(),
    rounds: List<Round> = emptyList(),
    current: Int = 0,
) {
    data class Round(val made: Int, val attempts: Int)

    /**
     * A copy, so the list passed in is not changed by later rounds.
     */
    private val ended = rounds.toMutableList()

    var current = current
        private set

    val rounds: List<Round> get() = ended

    /**
     * Nothing caps the count here; callers check isFull.
     */
    fun made() { current++ }

    /**
     * Corrects the count of the round in progress; it never goes below zero.
     */
    fun adjust(by: Int) {
        current = maxOf(0, current + by)
    }

    val isFull: Boolean get() = current >= discsPerRound

    fun endRound(): Round {
        // adjust can push current past discsPerRound, so attempts rises to match: 7 made with 5
        // discs files as 7 of 7.
        val round = Round(current, maxOf(discsPerRound, current))
        ended += round
        current = 0
        return round
    }

    data class Totals(val made: Int, val attempts: Int)

    /** Rounds that are finished, leaving out the round in progress. */
    val finished get() = Totals(ended.sumOf { it.made }, ended.sumOf { it.attempts })

    /**
     * A snapshot of this session, for filing away. A round still in progress
     * with any made discs is counted too.
     */
    fun record(endedAt: Long = System.currentTimeMillis()): SessionRecord {
        // A round in progress with nothing made is left out, and the snapshot is a new list that
        // later rounds don't change.
        val all = if (current > 0) ended + Round(current, maxOf(discsPerRound, current)) else ended.toList()
        return SessionRecord(
            startedAt = startedAt,
            endedAt = endedAt,
            discsPerRound = discsPerRound,
            rounds = all.map { it.made },
            made = all.sumOf { it.made },
            attempts = all.sumOf { it.attempts },
        )
    }
}
