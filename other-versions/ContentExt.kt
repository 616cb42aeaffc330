/*
 * Builds a Content for a PlatformApp from a config. The block overload fills a fresh
 * GetContentConfig and passes it to the config overload. That overload checks the app's status,
 * then creates a moment selector, a context API client and an activation resolver. When an
 * experience identifier is set, events from its index data are added to the config's effects
 * sources before the config goes into Content, so the caller's config is changed in place.
 */
package io.sourcesync.sdk.content

import co.touchlab.kermit.Logger
import co.touchlab.kermit.loggerConfigInit
import co.touchlab.kermit.platformLogWriter

import io.sourcesync.sdk.app.PlatformApp
import io.sourcesync.sdk.context.ContextApiClient
import io.sourcesync.sdk.context.create
import io.sourcesync.sdk.context.environment.Environment
import io.sourcesync.sdk.moment.EmptyMomentSelector
import io.sourcesync.sdk.moment.MomentSelector
import io.sourcesync.sdk.moment.PlatformMomentConfig
import io.sourcesync.sdk.moment.create
import io.sourcesync.sdk.moment.experienceIdentifier
import io.sourcesync.sdk.resource.DefaultActivationResolver
import io.sourcesync.sdk.resource.DefaultSourceApiClient

fun GetContentConfig.addEffectsSource(source: EffectsSource) {
    effectsSources.add(source)
}

suspend fun Content.Companion.get(app: PlatformApp, block: GetContentConfig.() -> Unit): Content {
    val config = GetContentConfig().apply(block)
    return get(app, config)
}

suspend fun Content.Companion.get(
    app: PlatformApp,
    config: GetContentConfig,
): Content {
    val logger = Logger(loggerConfigInit(platformLogWriter()), Content.Companion::class.simpleName ?: "UnknownClass")
    // check initialized
    app.checkStatus()

    val momentSelector = try {
        // A config that is not a PlatformMomentConfig fails this cast, and the catch below handles
        // that failure.
        MomentSelector.create(app, config as PlatformMomentConfig)
    } catch (e: Throwable) {
        logger.e(e) { "Could not create moment selector" }

        // The fallback selector uses the config's environment, or a default Environment when none
        // is set.
        val environment = config.environment ?: Environment()
        EmptyMomentSelector(environment)
    }

    val ctxApiClient = ContextApiClient.create(app)

    val sourceApiClient = DefaultSourceApiClient(app)
    val activationResolver = DefaultActivationResolver(sourceApiClient)

    config.experienceIdentifier?.also {
        // A failed lookup is logged and ignored, so Content is still built, just without
        // activation effects.
        try {
            val indexData = sourceApiClient.getExperienceIndexData(it)
            indexData.config?.events?.also { events ->
                logger.d {  "Found ${events.size} activations. Adding to content as effects source." }
                config.addEffectsSource(ActivationsEffectsSource(events))
            }
        } catch (e: Exception) {
            logger.e(e) { "Failed to get experience index data by $it" }
        }
    }

    return Content(
        momentSelector, ctxApiClient, activationResolver,
        config,
    )
}
