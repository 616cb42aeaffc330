/*
 * Checks ActivationsEffectsSource, which answers a DataTrackQuery with one effect holding an
 * activation-resolved entry for each activation instance whose time window overlaps the closed
 * span from start to start plus duration. Separately, it checks StaticIntervalTree against a
 * brute-force filter over random intervals, and on an empty list.
 */
package io.sourcesync.sdk.content

import io.sourcesync.sdk.context.EffectContentActivationResolved
import io.sourcesync.sdk.moment.DataTrackQuery
import io.sourcesync.sdk.shared.activation.Instance
import io.sourcesync.sdk.shared.activation.TimeWindow
import io.sourcesync.sdk.util.StaticIntervalTree
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ActivationsEffectsSourceTest {
    /**
     * Builds an Activation with one instance for each pair; a null bound leaves that side of the
     * window open.
     */
    private fun activation(id: String, vararg windows: Pair<Long?, Long?>) = Activation(
        externalId = id,
        instances = windows.map { Instance(TimeWindow(it.first, it.second), settings = null) }
    )

    private val source = ActivationsEffectsSource(
        listOf(
            activation("a", 0L to 10L),
            activation("b", 10L to 20L, 40L to 50L),
            activation("open-start", null to 5L),
            activation("open-end", 45L to null),
            Activation(externalId = "no-instances", instances = null)
        )
    )

    /**
     * Gives each entry as its activation's external id and its instance's start; each entry's
     * activation carries only the matched instance.
     */
    private fun answer(start: Long, duration: Long): List<Pair<String?, Long?>> = runBlocking {
        val effects = source.getEffects(DataTrackQuery(start, duration))
        assertEquals(1, effects.size)
        effects.single().content.map {
            it as EffectContentActivationResolved
            assertEquals("activation-resolved", it.contentType)
            assertEquals(listOf(it.instance), it.activation!!.instances)
            it.activation!!.externalId to it.instance.`when`!!.start
        }
    }

    @Test
    fun answersTheActivationsWhoseInstanceWindowOverlapsTheQuery() {
        // Bounds included: [10,10] touches the end of a and the start of b.
        assertEquals(setOf("a" to 0L, "b" to 10L), answer(10, 0).toSet())
        // Query [3,4]: open-start (null to 5) and a (0 to 10) overlap it, while b, starting at 10,
        // does not.
        assertEquals(setOf("open-start" to null, "a" to 0L), answer(3, 1).toSet())
        // A query over both of b's instances gives two entries.
        assertEquals(setOf("b" to 10L, "b" to 40L, "open-end" to 45L), answer(15, 30).toSet())
        assertEquals(setOf("open-end" to 45L), answer(1_000_000, 0).toSet())
        // [25,30] falls in the gap between b's instances and before open-end's 45, so the single
        // effect has empty content.
        assertEquals(emptyList<Any>(), answer(25, 5))
    }

    @Test
    fun intervalTreeAnswersExactlyTheOverlappingIntervals() {
        val random = Random(7)
        val intervals = List(300) { val start = random.nextLong(0, 1000); start to start + random.nextLong(0, 80) }
        val tree = StaticIntervalTree.from(intervals, { it.first }, { it.second })
        repeat(500) {
            val start = random.nextLong(-50, 1050)
            val query = start to start + random.nextLong(0, 40)
            // The reference answer: closed intervals overlap when each starts no later than the
            // other ends.
            val expected = intervals.filter { it.first <= query.second && it.second >= query.first }
            assertEquals(expected.sortedBy { it.first }.toSet(), tree.intervalsOverlappingInterval(query).toSet())
            assertEquals(expected.size, tree.intervalsOverlappingInterval(query).size)
        }
        assertEquals(emptyList<Any>(), StaticIntervalTree.from(emptyList<Pair<Long, Long>>(), { it.first }, { it.second })
            .intervalsOverlappingInterval(0L to 0L))
    }
}
