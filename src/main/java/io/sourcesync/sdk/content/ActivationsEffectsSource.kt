/*
 * Turns activations into effects for a time window. The constructor splits each activation into
 * one interval per instance and indexes them in a static interval tree. getEffects looks up the
 * intervals that overlap the query window and wraps the matches in a single activation effect.
 */
package io.sourcesync.sdk.content

import io.sourcesync.sdk.context.Effect
import io.sourcesync.sdk.context.EffectContentActivationResolved
import io.sourcesync.sdk.moment.DataTrackQuery
import io.sourcesync.sdk.util.StaticIntervalTree

internal class ActivationsEffectsSource(activations: List<Activation>) : EffectsSource {

    /**
     * Built once in init and only read afterwards by getEffects.
     */
    private val intervalTree: StaticIntervalTree<ActivationInterval>

    /**
     * An instance with no `when` spans Long.MIN_VALUE to Long.MAX_VALUE, so it overlaps every
     * query. An activation whose instances list is null adds nothing. Each interval holds a copy
     * of its activation narrowed to that one instance.
     */
    init {
        // Convert activations to ActivationIntervals
        val activationIntervals = activations.flatMap { activation ->
            activation.instances?.map { instance ->
                ActivationInterval(
                    activation = activation.copy(instances = listOf(instance)),
                    instance = instance,
                    start = instance.`when`?.start ?: Long.MIN_VALUE,
                    end = instance.`when`?.end ?: Long.MAX_VALUE
                )
            } ?: emptyList()
        }

        // Create static interval tree with start and end extractors
        intervalTree = StaticIntervalTree.from(
            intervals = activationIntervals,
            startExtractor = { it.start },
            endExtractor = { it.end }
        )
    }

    /**
     * The window runs from start to start + duration, so start 1000 with duration 500 gives 1000
     * to 1500.
     */
    override suspend fun getEffects(query: DataTrackQuery): List<Effect> {
        // Create query interval
        val queryInterval = ActivationInterval(
            start = query.start,
            end = query.start + query.duration
        )

        // Find overlapping activation intervals
        val overlappingIntervals = intervalTree.intervalsOverlappingInterval(queryInterval)

        // Map results to EffectContentActivationResolved
        val activationEffectContent = overlappingIntervals.mapNotNull { interval ->
            if (interval.activation != null && interval.instance != null) {
                // Intervals built in init always set both activation and instance, so this check
                // drops none of them.
                EffectContentActivationResolved(
                    contentType = "activation-resolved",
                    activation = interval.activation,
                    instance = interval.instance
                )
            } else null
        }

        // Always exactly one Effect, even when nothing overlaps; its content list is then empty.
        return listOf(
            Effect(
                type = "activation",
                id = "activation-from-experience",
                content = activationEffectContent
            )
        )
    }
}
