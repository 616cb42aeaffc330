package io.sourcesync.sdk.context

import io.sourcesync.sdk.shared.activation.Instance
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.JsonElement

/**
 * Activation effect content, serialized as `"activation"`. The `type` field is
 * recorded as [contentType]; the activation id is read from either `id` or
 * `activationId`.
 */
@Serializable
@SerialName("activation")
public data class EffectContentActivation(
    @SerialName("type")
    override val contentType: String,
    @JsonNames("id", "activationId")
    public val activationId: String,
    public val instance: Instance,
    override val additionalProperties: Map<String, JsonElement> = emptyMap(),
) : EffectContent()
