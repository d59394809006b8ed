/*
 * Lets any value travel as one JSON primitive. serialize picks a JsonPrimitive by the value's
 * runtime type and writes it through the JsonEncoder. deserialize reads a primitive and maps it
 * back to null, String, Boolean, Long or Double, so values that are not primitives come back only
 * as their text.
 */
package ru.ixdavo.riflesso.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Writes null as JSON null, a String, Number or Boolean as that JSON primitive, and anything else
 * as its toString(). Reads a JSON primitive back.
 */
internal object AnyAsStringOrPrimitiveSerializer : KSerializer<Any?> {
    override val descriptor: SerialDescriptor = JsonPrimitive.serializer().descriptor

    /**
     * The cast to JsonEncoder limits this to the Json format; another encoder fails with
     * ClassCastException.
     */
    override fun serialize(encoder: Encoder, value: Any?) {
        val primitive = when (value) {
            null -> JsonNull
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
        (encoder as JsonEncoder).encodeJsonElement(primitive)
    }

    override fun deserialize(decoder: Decoder): Any? {
        val primitive = (decoder as JsonDecoder).decodeJsonElement().jsonPrimitive
        // Unquoted values are tried as Boolean, then Long, then Double, so the JSON 7 reads back
        // as 7L and 2.5 as a Double.
        return when {
            primitive is JsonNull -> null
            primitive.isString -> primitive.content
            else -> primitive.booleanOrNull ?: primitive.longOrNull ?: primitive.double
        }
    }
}
