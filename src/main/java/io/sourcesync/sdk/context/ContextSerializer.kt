/*
 * Lets kotlinx.serialization write and read the Context interface by delegating every step to the
 * DefaultContext serializer, so a Context is encoded exactly as a DefaultContext.
 */
package io.sourcesync.sdk.context

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Encodes and decodes a [Context] as its [DefaultContext].
 */
object ContextSerializer : KSerializer<Context> {
    override val descriptor: SerialDescriptor = DefaultContext.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Context) {
        // A Context that is not a DefaultContext fails this cast with ClassCastException.
        encoder.encodeSerializableValue(DefaultContext.serializer(), value as DefaultContext)
    }

    override fun deserialize(decoder: Decoder): Context =
        decoder.decodeSerializableValue(DefaultContext.serializer())
}
