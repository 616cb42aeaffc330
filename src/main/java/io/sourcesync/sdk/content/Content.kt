/*
 * Exposes BaseContent as a public concrete class, passing every constructor argument straight to
 * BaseContent and adding no members.
 */
package io.sourcesync.sdk.content

import io.sourcesync.sdk.app.PlatformApp
import io.sourcesync.sdk.context.ContextApiClient
import io.sourcesync.sdk.experience.ExperienceIndexData
import io.sourcesync.sdk.moment.MomentSelector
import io.sourcesync.sdk.resource.ActivationResolver
import io.sourcesync.sdk.resource.DefaultSourceApiClient

public class Content(
    momentSelector: MomentSelector,
    sourceApiClient: DefaultSourceApiClient,
    contextApiClient: ContextApiClient,
    activationResolver: ActivationResolver,
    config: BaseContentConfig,
    indexData: ExperienceIndexData,
    app: PlatformApp
) : BaseContent(momentSelector, sourceApiClient, contextApiClient, activationResolver, config, indexData, app) {
}
