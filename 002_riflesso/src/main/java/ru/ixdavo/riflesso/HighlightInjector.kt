package ru.ixdavo.riflesso

import java.util.UUID
import kotlin.collections.ArrayDeque
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.IrFileEntry
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.UNDEFINED_OFFSET
import org.jetbrains.kotlin.ir.declarations.IrFile
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.declarations.IrValueParameter
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.expressions.IrBlock
import org.jetbrains.kotlin.ir.expressions.IrBlockBody
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.expressions.impl.IrBlockImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrCallImpl
import org.jetbrains.kotlin.ir.util.fqNameWhenAvailable
import org.jetbrains.kotlin.ir.util.hasAnnotation
import org.jetbrains.kotlin.ir.visitors.IrElementVisitor
import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

internal class HighlightInjector(private val context: IrPluginContext) :
    IrElementVisitor<Unit, HighlightInjector.Data> {

    class Data(var irFile: IrFile? = null)

    private val highlightCallArgumentsBuilder = HighlightCallArgumentsBuilder(context)
    private val composableAnnotation = FqName("androidx.compose.runtime.Composable")
    /**
     * Resolves `ru.ixdavo.riflesso.highlight`; `first()` throws NoSuchElementException if no such
     * function is visible to the compilation.
     */
    private val highlightSymbol =
        context.referenceFunctions(
            CallableId(FqName("ru.ixdavo.riflesso"), Name.identifier("highlight")),
        ).first()
    private val endDefaultsName = Name.identifier("endDefaults")

    private val irFileStack = ArrayDeque<IrFile>()
    private val simpleFunctionStack = ArrayDeque<IrSimpleFunction>()


    override fun visitElement(element: IrElement, data: Data) {
        element.acceptChildren(this, data)
    }

    override fun visitFile(declaration: IrFile, data: Data) {
        data.irFile = declaration
        irFileStack.addLast(declaration)
        declaration.acceptChildren(this, data)
        irFileStack.removeLast()
    }

    /**
     * Non-composable functions are not descended into, so nothing nested inside them is visited.
     */
    override fun visitSimpleFunction(declaration: IrSimpleFunction, data: Data) {
        if (declaration.annotations.hasAnnotation(composableAnnotation)) {
            val irFile = data.irFile ?: return
            injectHighlightCall(irFile, declaration)
            // Pushed only after injection, so this function becomes the parent of composables
            // nested in it, not of itself.
            simpleFunctionStack.addLast(declaration)
            declaration.acceptChildren(this, data)
            simpleFunctionStack.removeLast()
        }
    }

    /**
     * Composable lambdas are not pushed on the stack, so composables inside them report the
     * enclosing named function as their parent.
     */
    override fun visitFunctionExpression(expression: IrFunctionExpression, data: Data) {
        val declaration = expression.function
        if (declaration.annotations.hasAnnotation(composableAnnotation)) {
            val irFile = data.irFile ?: return
            injectHighlightCall(irFile, declaration)
            expression.function.acceptChildren(this, data)
        }
    }

    private fun injectHighlightCall(
        irFile: IrFile,
        declaration: IrSimpleFunction,
    ) {
        val body = declaration.body as? IrBlockBody ?: return
        val composableSkippingIrWhen = ComposableSkippingFinder.find(declaration)
        if (composableSkippingIrWhen != null) {
            // One id is shared by the skip and recomposition calls, so both events from this
            // function can be matched.
            val callableId = UUID.randomUUID().toString()
            val callableFqName = declaration.fqNameWhenAvailable
            val parentFunctionFqName = simpleFunctionStack.lastOrNull()?.fqNameWhenAvailable

            // Branch 1 is the skip branch holding the skipToGroupEnd call, branch 0 the recomposition body
            val skipToGroupEndCall = composableSkippingIrWhen.branches[1].result as IrCall

            // The list starts as [skipToGroupEnd]; inserting at index 0 makes `highlight` run
            // before the skip.
            val skipBranchStatements = mutableListOf<IrStatement>(skipToGroupEndCall)
            // Without an fq name, the plain declaration name is used and the package stays null.
            val callableName = callableFqName?.shortName()?.asString() ?: declaration.name.asString()
            val packageName = callableFqName?.parent()?.asString()
            val parentFunctionName = parentFunctionFqName?.shortName()?.asString()
            val parentFunctionPackageName = parentFunctionFqName?.parent()?.asString()
            val valueParameters = declaration.valueParameters

            // Only top-level body statements are scanned, so `$dirty` variables declared in nested
            // blocks are not reported.
            val dirties = body.statements.dirties

            injectHighlightCall(
                callableId = callableId,
                fileEntry = irFile.fileEntry,
                body = body,
                indexToInject = 0,
                statementsToInject = skipBranchStatements,
                irFile = irFile,
                callablePackageName = packageName,
                callableName = callableName,
                parentFunctionName = parentFunctionName,
                parentFunctionPackageName = parentFunctionPackageName,
                parameters = valueParameters,
                variables = dirties,
                type = HighlightType.Skip,
            )

            // The branch becomes a Unit block of [highlight, skipToGroupEnd].
            composableSkippingIrWhen.branches[1].result = IrBlockImpl(
                startOffset = UNDEFINED_OFFSET,
                endOffset = UNDEFINED_OFFSET,
                type = context.irBuiltIns.unitType,
                origin = null,
                statements = skipBranchStatements,
            )

            val blockToInject =
                composableSkippingIrWhen.branches[0].result as IrBlock
            injectHighlightCall(
                callableId = callableId,
                fileEntry = irFile.fileEntry,
                body = body,
                indexToInject = blockToInject.statements.findIndexToInject(),
                statementsToInject = blockToInject.statements,
                irFile = irFile,
                callablePackageName = packageName,
                callableName = callableName,
                parentFunctionName = parentFunctionName,
                parentFunctionPackageName = parentFunctionPackageName,
                parameters = valueParameters,
                variables = dirties,
                type = HighlightType.Recomposition,
            )
        }
    }

    private val List<IrStatement>.dirties: List<IrVariable>
        get() =
            mapNotNull { statement ->
                if (statement is IrVariable && statement.name.asString().startsWith("\$dirty")) {
                    statement
                } else {
                    null
                }
            }

    /**
     * Returns the position just after the first `endDefaults` call, or 0 if there is none. For
     * example, [startDefaults, a, endDefaults, b] gives 3.
     */
    private fun List<IrStatement>.findIndexToInject(): Int {
        val index =
            indexOfFirst {
                val functionName = ((it as? IrCall)?.symbol?.owner?.name)
                functionName == endDefaultsName
            }

        return if (index >= 0) {
            index + 1
        } else {
            0
        }
    }

    private fun injectHighlightCall(
        callableId: String,
        fileEntry: IrFileEntry,
        body: IrBlockBody,
        indexToInject: Int,
        statementsToInject: MutableList<IrStatement>,
        irFile: IrFile,
        callablePackageName: String?,
        callableName: String,
        parentFunctionName: String?,
        parentFunctionPackageName: String?,
        parameters: List<IrValueParameter>,
        variables: List<IrVariable>,
        type: HighlightType,
    ) {
        // The range covers the whole function body, so both injected calls report the same range.
        val sourceRangeInfo = fileEntry.getSourceRangeInfo(
            beginOffset = body.startOffset,
            endOffset = body.endOffset,
        )
        val fileName = irFile.fileEntry.name

        val arguments = highlightCallArgumentsBuilder.build(
            callableId = callableId,
            fileName = fileName,
            callablePackageName = callablePackageName,
            callableName = callableName,
            parentFunctionName = parentFunctionName,
            parentFunctionPackageName = parentFunctionPackageName,
            bodySourceRangeInfo = sourceRangeInfo,
            parameters = parameters,
            variables = variables,
            type = type,
        )

        val highlightCall =
            IrCallImpl.fromSymbolOwner(
                type = context.irBuiltIns.unitType,
                symbol = highlightSymbol,
                startOffset = UNDEFINED_OFFSET,
                endOffset = UNDEFINED_OFFSET,
            )

        // Arguments are passed by position, so the builder's order must match the parameter order
        // of `highlight`.
        arguments.forEachIndexed { index, argument ->
            highlightCall.putValueArgument(index, argument)
        }
        // Mutates the list in place. Any statement at or after the index shifts by one.
        statementsToInject.add(indexToInject, highlightCall)
    }
}
