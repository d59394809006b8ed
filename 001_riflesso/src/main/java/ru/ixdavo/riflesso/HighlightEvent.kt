/*
 * Serializable record of one highlighted source range: the file, its start and end offsets, the
 * callable and its enclosing function, and the callable's parameters with their values.
 */
package ru.ixdavo.riflesso

import kotlinx.serialization.Serializable
import ru.ixdavo.riflesso.internal.AnyAsStringOrPrimitiveSerializer

@InternalRiflessoApi
@Serializable
data class HighlightEvent(
    val filePath: String,
    val fileId: String,
    val startOffset: Int,
    val endOffset: Int,
    val callableName: String?,
    val callableId: String,
    val parentFunctionName: String?,
    val callablePackageName: String?,
    val parentFunctionPackageName: String?,
    val params: List<ValueDeclaration>,
    val type: HighlightType,
) {
    /**
     * The value field uses AnyAsStringOrPrimitiveSerializer because kotlinx.serialization cannot
     * derive a serializer for an Any? property.
     */
    @Serializable
    data class ValueDeclaration(
        val name: String,
        val type: String,
        @Serializable(with = AnyAsStringOrPrimitiveSerializer::class)
        val value: Any?,
        val state: ParamState,
    )
}
