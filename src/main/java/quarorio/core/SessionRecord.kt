package quarorio.core

import kotlin.math.roundToInt

/** A practice session, once filed away. */
data class SessionRecord(
    val startedAt: Long,
    val endedAt: Long,
    val discsPerRound: Int,
    val rounds: List<Int>,
    val made: Int,
    val attempts: Int,
    /** Set when somebody corrected a score after the fact. */
    val edited: Boolean = false,
) {
    /**
     * Rounded to the nearest whole percent: 7 of 9 is 77.8, giving 78.
     */
    val percent get() = if (attempts > 0) (made * 100.0 / attempts).roundToInt() else 0

    /**
     * Attempts is at least 1 and never below made: 7 made with 5 attempts becomes 7 of 7.
     */
    fun correct(made: Int = this.made, attempts: Int = this.attempts) = copy(
        made = maxOf(0, made),
        attempts = maxOf(1, maxOf(0, made), attempts),
        edited = true,
    )
}
