/*
 * Holds one context moment with its environment and metadata, plus separate time-window contexts
 * for after, before and during it.
 */
package io.sourcesync.sdk.context

import io.sourcesync.sdk.context.environment.Environment
import io.sourcesync.sdk.context.metadata.Metadata
import kotlinx.serialization.Serializable

/**
 * The generated kotlinx.serialization serializer needs every property type, TimeWindowContext
 * included, to be serializable itself.
 */
@Serializable
data class DefaultContext(
    override val moment: Context.MomentInterval,
    override val environment: Environment,
    override val metadata: Metadata,
    val after: TimeWindowContext,
    val before: TimeWindowContext,
    val during: TimeWindowContext,
): Context
