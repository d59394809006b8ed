/*
 * Walks a function's IR tree depth-first while keeping a stack of the ancestors of the element
 * being visited. At each call named skipToGroupEnd it saves that ancestor chain. A later match
 * overwrites an earlier one, and find then picks the nearest IrWhen from the saved chain.
 */
package ru.ixdavo.riflesso

import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrWhen
import org.jetbrains.kotlin.ir.visitors.IrElementVisitorVoid
import org.jetbrains.kotlin.name.Name
import kotlin.collections.ArrayDeque

class ComposableSkippingFinder private constructor() : IrElementVisitorVoid {

    /**
     * Ordered from the function root down to the parent of the current element.
     */
    private val irElementStack = ArrayDeque<IrElement>()

    private val skipToGroupEndName = Name.identifier("skipToGroupEnd")

    private var result: Pair<IrCall, List<IrElement>>? = null

    companion object {
        // Returns the innermost `when` enclosing the last skipToGroupEnd call in the function.
        fun find(function: IrSimpleFunction): IrWhen? {

            val visitor = ComposableSkippingFinder()
            function.accept(visitor, null)
            return visitor.result?.second?.findLast { it is IrWhen } as? IrWhen
        }
    }

    override fun visitElement(element: IrElement) {
        irElementStack.addLast(element)
        element.acceptChildren(this, null)
        irElementStack.removeLast()
    }

    override fun visitCall(expression: IrCall) {
        if (expression.symbol.owner.name == skipToGroupEndName) {
            // Copies the stack because it keeps changing. This override neither pushes the call
            // nor visits its arguments.
            result = Pair(expression, irElementStack.toList())
        }
    }
}
