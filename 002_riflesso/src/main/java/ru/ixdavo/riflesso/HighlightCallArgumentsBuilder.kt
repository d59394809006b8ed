/*
 * Builds, at compile time, the IR argument expressions that describe one highlighted body. These
 * cover the source file and an id derived from it, the body offsets, the callable and parent
 * names, and the parameters and variables with their live values. The runtime ValueDeclaration and
 * HighlightType classes and the stdlib listOf are resolved lazily through the plugin context, so a
 * missing class fails only when it is first needed. build emits the constants itself, then hands
 * the two value lists to createValueDeclarationsList and the enum argument to createType.
 */
package ru.ixdavo.riflesso

import java.util.UUID

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.SourceRangeInfo
import org.jetbrains.kotlin.ir.UNDEFINED_OFFSET
import org.jetbrains.kotlin.ir.declarations.IrConstructor
import org.jetbrains.kotlin.ir.declarations.IrEnumEntry
import org.jetbrains.kotlin.ir.declarations.IrValueDeclaration
import org.jetbrains.kotlin.ir.declarations.IrValueParameter
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.impl.IrCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrConstImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrConstructorCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetEnumValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrVarargImpl
import org.jetbrains.kotlin.ir.symbols.IrClassSymbol
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol
import org.jetbrains.kotlin.ir.types.classFqName
import org.jetbrains.kotlin.ir.types.typeWith
import org.jetbrains.kotlin.ir.util.constructors
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.ir.util.primaryConstructor
import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

/**
 * Keeps the plugin context for symbol lookups; resolved symbols are cached in lazy fields, so one
 * instance can serve many build calls.
 */
class HighlightCallArgumentsBuilder(private val context: IrPluginContext) {

    /**
     * Takes the listOf overload whose single parameter is a vararg, since the call built below
     * passes one vararg argument.
     */
    private val listOfSymbol: IrSimpleFunctionSymbol by lazy {
        context.referenceFunctions(
            CallableId(
                FqName("kotlin.collections"),
                Name.identifier("listOf")
            )
        ).single { it.owner.valueParameters.singleOrNull()?.varargElementType != null }
    }

    private val paramStateClassId = ClassId.topLevel(
        FqName("ru.ixdavo.riflesso.ParamState")
    )

    private val paramStateSymbol: IrClassSymbol by lazy {
        checkNotNull(context.referenceClass(paramStateClassId)) {
            "ParamState not found on compilation classpath: $paramStateClassId"
        }
    }

    /**
     * Stops the compilation with the message below if ValueDeclaration is not on the classpath;
     * the element, array and list types all come from it.
     */
    private val valueDeclarationClassSymbol: IrClassSymbol by lazy {
        checkNotNull(
            context.referenceClass(
                ClassId.topLevel(FqName("ru.ixdavo.riflesso.ValueDeclaration"))
            )
        ) { "ValueDeclaration class not found" }
    }

    /**
     * Prefers the primary constructor and falls back to the first declared one; the call built
     * later passes exactly three arguments, so whichever is chosen must take name, type name and
     * value in that order.
     */
    private val valueDeclarationClassCtor: IrConstructor by lazy {
        val valueDeclarationClass = valueDeclarationClassSymbol.owner
        checkNotNull(
            value = valueDeclarationClass.primaryConstructor
                ?: valueDeclarationClass.constructors.firstOrNull()
        ) { "Param constructor not found" }
    }

    private val highlightTypeClassSymbol: IrClassSymbol by lazy {
        checkNotNull(
            context.referenceClass(
                ClassId.topLevel(FqName("ru.ixdavo.riflesso.HighlightType"))
            )
        ) { "HighlightType not found" }
    }

    /**
     * Finds the entry by name among the runtime HighlightType declarations; renaming that constant
     * without changing this identifier ends compilation with the error below.
     */
    private val recompositionEnumEntry: IrEnumEntry by lazy {
        val enumEntryName = Name.identifier("Recomposition")
        highlightTypeClassSymbol.owner.declarations
            .filterIsInstance<IrEnumEntry>()
            .firstOrNull { it.name == enumEntryName }
            ?: error("HighlightType $enumEntryName not found")
    }

    /**
     * Same lookup as recompositionEnumEntry, for the Skip constant.
     */
    private val skipEnumEntry: IrEnumEntry by lazy {
        val enumEntryName = Name.identifier("Skip")
        highlightTypeClassSymbol.owner.declarations
            .filterIsInstance<IrEnumEntry>()
            .firstOrNull { it.name == enumEntryName }
            ?: error("HighlightType $enumEntryName not found")
    }

    /**
     * Returns twelve expressions in a fixed order: fileName, fileId, body start and end offsets,
     * callableName, callableId, parentFunctionName, callablePackageName,
     * parentFunctionPackageName, the parameter list, the variable list and the highlight type.
     * This order differs from the parameter order, and reordering changes the position each value
     * lands in. An absent name becomes a null constant instead of being dropped, so the count
     * stays twelve.
     */
    @Suppress("LongParameterList")
    fun build(
        callableId: String,
        fileName: String,
        callablePackageName: String?,
        callableName: String?,
        parentFunctionName: String?,
        parentFunctionPackageName: String?,
        bodySourceRangeInfo: SourceRangeInfo,
        parameters: List<IrValueParameter>,
        variables: List<IrVariable>,
        type: HighlightType,
    ): List<IrExpression> {
        val stringType = context.irBuiltIns.stringType
        val intType = context.irBuiltIns.intType
        // nameUUIDFromBytes gives a name-based UUID, so the same file name, encoded as UTF-8 by
        // toByteArray, yields the same id on every build.
        val fileId = UUID.nameUUIDFromBytes(fileName.toByteArray()).toString()
        return listOf(
            IrConstImpl.string(UNDEFINED_OFFSET, UNDEFINED_OFFSET, stringType, fileName),
            IrConstImpl.string(UNDEFINED_OFFSET, UNDEFINED_OFFSET, stringType, fileId),
            IrConstImpl.int(
                startOffset = UNDEFINED_OFFSET,
                endOffset = UNDEFINED_OFFSET,
                type = intType,
                value = bodySourceRangeInfo.startOffset,
            ),
            IrConstImpl.int(
                startOffset = UNDEFINED_OFFSET,
                endOffset = UNDEFINED_OFFSET,
                type = intType,
                value = bodySourceRangeInfo.endOffset,
            ),
            callableName?.let {
                IrConstImpl.string(UNDEFINED_OFFSET, UNDEFINED_OFFSET, stringType, it)
            } ?: IrConstImpl.constNull(UNDEFINED_OFFSET, UNDEFINED_OFFSET, stringType),
            IrConstImpl.string(UNDEFINED_OFFSET, UNDEFINED_OFFSET, stringType, callableId),
            parentFunctionName?.let {
                IrConstImpl.string(UNDEFINED_OFFSET, UNDEFINED_OFFSET, stringType, it)
            } ?: IrConstImpl.constNull(UNDEFINED_OFFSET, UNDEFINED_OFFSET, stringType),
            callablePackageName?.let {
                IrConstImpl.string(UNDEFINED_OFFSET, UNDEFINED_OFFSET, stringType, it)
            } ?: IrConstImpl.constNull(UNDEFINED_OFFSET, UNDEFINED_OFFSET, stringType),
            parentFunctionPackageName?.let {
                IrConstImpl.string(UNDEFINED_OFFSET, UNDEFINED_OFFSET, stringType, it)
            } ?: IrConstImpl.constNull(UNDEFINED_OFFSET, UNDEFINED_OFFSET, stringType),
            createValueDeclarationsList(parameters),
            createValueDeclarationsList(variables),
            createType(type)
        )
    }

    /**
     * Maps the plugin's HighlightType onto an IR read of the same-named entry in the runtime
     * class; the when is exhaustive, so a new constant needs both a branch and a matching lazy
     * lookup.
     */
    private fun createType(type: HighlightType): IrGetEnumValueImpl {
        val highlightTypeClass = highlightTypeClassSymbol.owner
        val entry = when (type) {
            HighlightType.Skip -> skipEnumEntry
            HighlightType.Recomposition -> recompositionEnumEntry
        }
        return IrGetEnumValueImpl(
            UNDEFINED_OFFSET,
            UNDEFINED_OFFSET,
            highlightTypeClass.defaultType,
            entry.symbol
        )
    }

    /**
     * Produces IR for listOf<ValueDeclaration>(ValueDeclaration(name, typeName, value), ...) with
     * one element per declaration, in input order; an empty input gives listOf with an empty
     * vararg.
     */
    private fun createValueDeclarationsList(values: List<IrValueDeclaration>): IrCallImpl {
        val arrayClass = context.irBuiltIns.arrayClass
        val elementType = valueDeclarationClassSymbol.owner.defaultType
        val valueDeclarationArrayType = arrayClass.typeWith(elementType)
        val stringType = context.irBuiltIns.stringType

        val valueDeclarationsVararg = IrVarargImpl(
            startOffset = UNDEFINED_OFFSET,
            endOffset = UNDEFINED_OFFSET,
            type = valueDeclarationArrayType,
            varargElementType = elementType,
            elements = values.map { irValueDeclaration ->
                val ctor = valueDeclarationClassCtor

                val constructorCall = IrConstructorCallImpl(
                    startOffset = 0,
                    endOffset = 0,
                    type = valueDeclarationClassSymbol.owner.defaultType,
                    symbol = ctor.symbol,
                    typeArgumentsCount = ctor.typeParameters.size,
                    constructorTypeArgumentsCount = ctor.typeParameters.size,
                    origin = null,
                    valueArgumentsCount = 3
                )

                val name = IrConstImpl.string(
                    UNDEFINED_OFFSET,
                    UNDEFINED_OFFSET,
                    stringType,
                    irValueDeclaration.name.asString()
                )

                // Only the short class name is kept: a value typed kotlin.collections.List<String>
                // yields "List", and a type with no class, such as a type parameter, yields an
                // empty string.
                val type = IrConstImpl.string(
                    UNDEFINED_OFFSET,
                    UNDEFINED_OFFSET,
                    stringType,
                    irValueDeclaration.type.classFqName?.shortName()?.asString().orEmpty()
                )
                // Reads the declaration's current value at the spot where the call is placed, so
                // the generated code is valid only where that parameter or variable is in scope.
                val value = IrGetValueImpl(UNDEFINED_OFFSET, UNDEFINED_OFFSET, irValueDeclaration.symbol)

                constructorCall.putValueArgument(0, name)
                constructorCall.putValueArgument(1, type)
                constructorCall.putValueArgument(2, value)

                constructorCall
            }
        )

        val valueDeclarationListType = context.irBuiltIns.listClass.typeWith(elementType)
        return IrCallImpl.fromSymbolOwner(
            UNDEFINED_OFFSET,
            UNDEFINED_OFFSET,
            valueDeclarationListType,
            listOfSymbol
        ).apply {
            // Type argument 0 is listOf's element type, and value argument 0 is the lone vararg
            // parameter chosen by listOfSymbol.
            putTypeArgument(0, elementType)
            putValueArgument(0, valueDeclarationsVararg)
        }
    }
}
