package io.sourcesync.sdk.context

import io.sourcesync.sdk.content.Activation
import io.sourcesync.sdk.shared.activation.Instance
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Activation effect content whose activation has been resolved, serialized as
 * `"activation-resolved"`.
 */
@Serializable
@SerialName("activation-resolved")
public data class EffectContentActivationResolved(
    @SerialName("type")
    override val contentType: String,
    public val activation: Activation?,
    public val instance: Instance,
    override val additionalProperties: Map<String, JsonElement> = emptyMap(),
) : EffectContent()
