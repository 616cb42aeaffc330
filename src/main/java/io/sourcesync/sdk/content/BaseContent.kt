package io.sourcesync.sdk.content

import co.touchlab.kermit.Logger
import co.touchlab.kermit.loggerConfigInit
import co.touchlab.kermit.platformLogWriter

import io.sourcesync.sdk.app.PlatformApp
import io.sourcesync.sdk.context.Context
import io.sourcesync.sdk.context.ContextApiClient
import io.sourcesync.sdk.context.Effect
import io.sourcesync.sdk.context.EffectContent
import io.sourcesync.sdk.context.EffectContentActivation
import io.sourcesync.sdk.context.EffectContentActivationResolved
import io.sourcesync.sdk.context.EffectsResponse
import io.sourcesync.sdk.context.environment.Environment
import io.sourcesync.sdk.context.metadata.Metadata
import io.sourcesync.sdk.experience.ExperienceIndexData
import io.sourcesync.sdk.moment.Moment
import io.sourcesync.sdk.moment.MomentSelector
import io.sourcesync.sdk.moment.TimeInterval
import io.sourcesync.sdk.resource.ActivationResolver
import io.sourcesync.sdk.resource.DefaultSourceApiClient

import kotlinx.datetime.Clock

/**
 * Abstract class cover methods for fetching actionable context from experiences.
 */
abstract class BaseContent internal constructor(
    internal val momentSelector: MomentSelector,
    private val sourceApiClient: DefaultSourceApiClient,
    private val contextApiClient: ContextApiClient,
    private val activationResolver: ActivationResolver,
    val config: BaseContentConfig,
    val indexData: ExperienceIndexData,
    private val platformApp: PlatformApp
) {

    private val log =
        Logger(
            loggerConfigInit(platformLogWriter()),
            BaseContent::class.simpleName ?: "UnknownClass"
        )

    /**
     * Current live environment.
     * Set this value to match the current state of the media player.
     */
    var environment: Environment
        get() = momentSelector.environment
        set(value) {
            // No local state is kept here. The environment lives on momentSelector, and every
            // moment lookup reads it from there.
            momentSelector.environment = value
        }
    
    // Frequency throttling for context API calls
    // Stores the last timestamp (in milliseconds) when getEffects was called
    private var lastEffectsCallTimeMs: Long = 0L
    // Default context frequency in milliseconds (10 seconds = 10000ms)
    private val defaultFrequencyMs: Long = 1000L * 10
    
    /**
     * Gets the context frequency in milliseconds from the key payload.
     * Falls back to default (10 seconds) if not found.
     */
    private fun getContextFrequencyMs(): Long {
        return try {
            // A missing contextFrequency falls back to 10000 ms, and any exception while reading
            // it yields the same default.
            platformApp.keyPayload.contextFrequency?.toLong() ?: defaultFrequencyMs
        } catch (e: Exception) {
            log.e { "Error getting context frequency, using default: ${e.message}" }
            defaultFrequencyMs
        }
    }
    
    /**
     * Determines if the context API call should be made based on frequency throttling.
     * Returns true if enough time has elapsed since the last call, or if no call has been made before.
     */
    private fun shouldCallGetEffects(): Boolean {
        val currentTimeMs = Clock.System.now().toEpochMilliseconds()
        val frequencyMs = getContextFrequencyMs()
        
        // If frequency is 0 or negative, always call (no throttling)
        if (frequencyMs <= 0) {
            log.w { "Invalid frequency: ${frequencyMs}, defaulting to no throttling" }
            return true
        }
        log.d { "Context Frequency: ${frequencyMs}" }
        // If this is the first call, allow it
        if (lastEffectsCallTimeMs == 0L) {
            return true
        }
        
        val timeSinceLastCall = currentTimeMs - lastEffectsCallTimeMs
        // With frequency 10000 ms, a last call at 50000 and now at 58000, the gap is 8000, so the
        // call is skipped. At 60000 or later it is allowed.
        return timeSinceLastCall >= frequencyMs
    }

    /**
     * Returns a content [Moment] object for this experience.
     *
     * @param start Optional time offset in ms.
     * @param duration Optional duration in ms.
     */
    private suspend fun getMoment(start: Long = 0, duration: Long = 0): Moment {
        // Both values default to 0 in all public callers.
        val interval = TimeInterval(start, duration)
        return this.momentSelector.getMoment(interval)
    }

    /**
     * Performs a context lookup for the current state in the media player, returning [Context].
     * Calls `getMoment()`, then loads metadata using [Moment.getContext]
     *
     * @param start See note for `getMoment()`.
     * @param duration See note for `getMoment()`.
     */
    suspend fun getContext(start: Long = 0, duration: Long = 0): Context {
        val moment = getMoment(start, duration)
        return moment.getContext()
    }

    /**
     * Performs a context lookup for the current state in the media player, returning [Metadata].
     * Loads the [Context] of the current moment, then returns [Context.metadata].
     *
     * @param start See note for `getMoment()`.
     * @param duration See note for `getMoment()`.
     */
    suspend fun getMetadata(start: Long = 0, duration: Long = 0): Metadata {
        val moment = getMoment(start, duration)
        return moment.getContext().metadata
    }

    /**
     * Performs a context lookup for the current state in the media player, fetching all active [Effect]s.
     * If `resolveActivations` is `false`, EffectsResponse.effects array may contain [EffectContentActivation] objects.
     * If `resolveActivations` is `true`, [EffectContentActivation] objects are replaced by [EffectContentActivationResolved].
     *
     * @param start See note for `getMoment()`.
     * @param duration See note for `getMoment()`.
     */
    private suspend fun getEffects(start: Long = 0, duration: Long = 0): EffectsResponse {
        val moment = getMoment(start, duration)
        // The moment and its context are loaded even when the context API call ends up skipped.
        val context = moment.getContext()

        // Check if we should call the API based on frequency throttling
        var effectsRes: EffectsResponse = EffectsResponse(emptyList())
        
        // When throttled, effectsRes stays empty and only the configured effectsSources
        // contribute. The timestamp is recorded before the request is made, so a call that throws
        // still opens a new throttle window.
        if (!shouldCallGetEffects()) {
            log.d { "Skipping context API call - frequency threshold not met" }
        } else {
            // Update the last call time
            lastEffectsCallTimeMs = Clock.System.now().toEpochMilliseconds()
            val frequencyMs = getContextFrequencyMs()
            log.d { "Calling context API - frequency: ${frequencyMs}ms" }
            effectsRes = contextApiClient.getEffects(this, context, sourceApiClient) ?: effectsRes
        }
        // A null effects list counts as empty. It is copied into a mutable list so that source
        // effects can be appended after the API results.
        val effects = (effectsRes.effects ?: emptyList()).toMutableList()

        // even if we throttled the call, we still query the configured effects sources, and add those effects to the list
        for (source in config.effectsSources) {
            val query = moment.query
            effects.addAll(source.getEffects(query))
        }

        // Resolution runs over both API and source effects, after they are merged.
        val fullEffects = if (!config.resolveActivations) {
            effects
        } else {
            resolveActivations(effects)
        }

        return EffectsResponse(fullEffects)
    }

    private suspend fun getActivationEffects(start: Long = 0, duration: Long = 0): EffectsResponse {
        val res = getEffects(start, duration)
        // A null effects list stays null here, and getActivations turns that into an empty list.
        return EffectsResponse(res.effects?.filter{ it.type == "activation"})
    }

    /**
     * Calls `getActivationEffects()`, then returns [Activation]s from active effects.
     *
     * @param start See note for `getMoment()`.
     * @param duration See note for `getMoment()`.
     */
    suspend fun getActivations(start: Long = 0, duration: Long = 0): List<Activation> {
        val res = getActivationEffects(start, duration)
        if (res.effects == null) {
            return emptyList()
        }
        // Only the first resolved activation of each effect is used. Effects with no
        // EffectContentActivationResolved content are dropped, which includes every effect when
        // resolveActivations is off.
        return res.effects.mapNotNull{ effect ->
            effect.content.firstOrNull{ it is EffectContentActivationResolved }?.let{
                when (it) {
                    is EffectContentActivationResolved -> it.activation
                    else -> null
                }
            }
        }
    }

    private suspend fun resolveActivations(effects: List<Effect>): List<Effect> {
        val resolvedEffects = mutableListOf<Effect>()

        for (effect in effects) {
            val resolvedContent = mutableListOf<EffectContent>()
            for (content in effect.content) {
                when (content) {
                    is EffectContentActivation -> {
                        val resolved = resolveActivation(content)
                        // An activation that fails to resolve is removed from the content. The
                        // effect itself is kept, even if its content ends up empty.
                        if (resolved != null) {
                            resolvedContent.add(resolved)
                        }
                    }
                    else -> resolvedContent.add(content)
                }
            }
            // Effect and content order are preserved, and only the content field is replaced.
            resolvedEffects.add(effect.copy(content = resolvedContent))
        }

        return resolvedEffects
    }

    private suspend fun resolveActivation(activation: EffectContentActivation): EffectContentActivationResolved? {
        val instance = activation.instance
        // Only ActivationResolveException is caught and turned into null. Any other failure
        // propagates out of getEffects.
        try {
            val activationId = activation.activationId
            val resolved = this.activationResolver.resolve(activationId)
            return EffectContentActivationResolved(
                contentType = "activation-resolved",
                activation = resolved,
                instance = instance
            )
        } catch (e: ActivationResolver.ActivationResolveException) {
            log.e(e) { "Failed to resolve activation ${activation.activationId}" }
            return null
        }
    }
}
