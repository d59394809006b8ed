/*
 * Plugs into Kotlin compiler IR generation, running a HighlightInjector visitor, built from the
 * plugin context, over each child declaration of every module fragment.
 */
package ru.ixdavo.riflesso

import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.declarations.IrModuleFragment

internal class RiflessoIrGenerationExtension : IrGenerationExtension {
  override fun generate(moduleFragment: IrModuleFragment,
                        pluginContext: IrPluginContext): Unit {
    val visitor = HighlightInjector(context = pluginContext)
    // A fresh Data instance is created per generate call as the visitor's starting state.
    moduleFragment.acceptChildren(visitor, HighlightInjector.Data())
  }
}
