package io.sourcesync.sdk.content

import io.sourcesync.sdk.app.PlatformApp
import io.sourcesync.sdk.context.ContextApiClient
import io.sourcesync.sdk.context.environment.Environment
import io.sourcesync.sdk.experience.ExperienceIndexData
import io.sourcesync.sdk.moment.EmptyMomentSelector
import io.sourcesync.sdk.moment.MomentSelector
import io.sourcesync.sdk.moment.createMomentSelector
import io.sourcesync.sdk.moment.getExperienceIdentifier
import io.sourcesync.sdk.resource.DefaultActivationResolver
import io.sourcesync.sdk.resource.DefaultSourceApiClient

fun GetContentConfig.addEffectsSource(source: EffectsSource) {
  effectsSources.add(source)
}

/**
 * Given a config, creates a moment selector and loads the experience index data,
 * then builds a Content from them.
 *
 * @param app the App
 * @param config GetContentConfig
 * @return a Content
 */
suspend fun getContent(app: PlatformApp, config: GetContentConfig): Content {
  // Failures here are not caught and stop the call, unlike the selector and index failures below.
  app.checkStatus()

  // Catches any Throwable, errors too. The fallback uses a fresh Environment when the config's is
  // null.
  val momentSelector: MomentSelector = try {
    // Create a selector
    createMomentSelector(app, config)
  } catch (e: Throwable) {
    // If the selector fails to initialize, fall back to an empty one
    EmptyMomentSelector(config.environment ?: Environment())
  }

  val contextApiClient = ContextApiClient.create(app)
  val sourceApiClient = DefaultSourceApiClient(app)
  val activationResolver = DefaultActivationResolver(sourceApiClient)
  // Stays empty when there is no identifier or the fetch throws.
  var indexData = ExperienceIndexData()
  getExperienceIdentifier(config)?.let {
    // Only Exception is caught. If the fetch succeeds but adding the source throws, the loaded
    // index data is still used.
    try {
      indexData = sourceApiClient.getExperienceIndexData(it)
      indexData.activations?.let { act ->
        config.addEffectsSource(ActivationsEffectsSource(act))
      }
    } catch (e: Exception) {
      // Index data is optional; continue with what has been loaded
    }
  }

  return Content(
    momentSelector = momentSelector,
    sourceApiClient = sourceApiClient,
    contextApiClient = contextApiClient,
    activationResolver = activationResolver,
    config = config,
    indexData = indexData,
    app = app
  )
}

suspend fun getContent(app: PlatformApp, block: GetContentConfig.() -> Unit): Content {
  // The block edits a fresh config with the defaults.
  val config = GetContentConfig().apply(block)
  return getContent(app, config)
}
