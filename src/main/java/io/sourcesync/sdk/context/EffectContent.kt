/*
 * Decodes effect content by looking at the JSON object's "type" field before choosing a concrete
 * serializer. Because the serializer is attached to the abstract class, lists of EffectContent
 * such as Effect.content decode through it.
 */
package io.sourcesync.sdk.context

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The content of an [Effect]. Its [contentType] is serialized as "type", which also picks the
 * subclass when decoding.
 */
@Serializable(with = EffectContentSerializer::class)
abstract class EffectContent {
    abstract val contentType: String
    abstract val additionalProperties: Map<String, JsonElement>
}

object EffectContentSerializer : JsonContentPolymorphicSerializer<EffectContent>(EffectContent::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<EffectContent> =
        when (val type = element.jsonObject["type"]?.jsonPrimitive?.content) {
            "activation" -> EffectContentActivation.serializer()
            "activation-resolved" -> EffectContentActivationResolved.serializer()
            else -> throw SerializationException("Unknown effect content type: $type")
        }
}
