package io.sourcesync.sdk.util

/**
 * An interval tree built once over a fixed set of intervals: a balanced search tree over the
 * intervals sorted by start, laid out in an array, each node holding the largest end of its
 * subtree. A query answers, in start order, every interval that overlaps it, bounds included.
 */
class StaticIntervalTree<T> private constructor(
    intervals: List<T>,
    private val startExtractor: (T) -> Long,
    private val endExtractor: (T) -> Long
) {
    private val items: List<T> = intervals.sortedBy(startExtractor)
    private val starts = LongArray(items.size) { startExtractor(items[it]) }
    private val ends = LongArray(items.size) { endExtractor(items[it]) }
    private val maxEnds = LongArray(items.size)

    init {
        buildMaxEnds(0, items.size - 1)
    }

    private fun buildMaxEnds(low: Int, high: Int): Long {
        if (low > high) return Long.MIN_VALUE
        val mid = (low + high) ushr 1
        maxEnds[mid] = maxOf(ends[mid], buildMaxEnds(low, mid - 1), buildMaxEnds(mid + 1, high))
        return maxEnds[mid]
    }

    /**
     * Every stored interval [s, e] with s <= end of [query] and e >= start of [query].
     */
    fun intervalsOverlappingInterval(query: T): List<T> {
        val result = mutableListOf<T>()
        collect(0, items.size - 1, startExtractor(query), endExtractor(query), result)
        return result
    }

    private fun collect(low: Int, high: Int, queryStart: Long, queryEnd: Long, result: MutableList<T>) {
        if (low > high) return
        val mid = (low + high) ushr 1
        // No interval below this node ends at or after the query's start.
        if (maxEnds[mid] < queryStart) return
        collect(low, mid - 1, queryStart, queryEnd, result)
        // Intervals from this node on start after the query's end.
        if (starts[mid] > queryEnd) return
        if (ends[mid] >= queryStart) result.add(items[mid])
        collect(mid + 1, high, queryStart, queryEnd, result)
    }

    companion object {
        fun <T> from(
            intervals: List<T>,
            startExtractor: (T) -> Long,
            endExtractor: (T) -> Long
        ): StaticIntervalTree<T> = StaticIntervalTree(intervals, startExtractor, endExtractor)
    }
}
