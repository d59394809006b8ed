/*
 * Registers the plugin's IR generation extension when the isEnabled option allows it.
 */
package ru.ixdavo.riflesso

import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import org.jetbrains.kotlin.config.CompilerConfiguration

@OptIn(ExperimentalCompilerApi::class)
class RiflessoComponentRegistrar : CompilerPluginRegistrar() {

    override val supportsK2: Boolean = true

    override fun ExtensionStorage.registerExtensions(configuration: CompilerConfiguration) {
        // An unset option counts as enabled, so the extension runs unless isEnabled is passed with
        // a value other than true.
        val isEnabled = configuration.get(PluginKeys.IS_ENABLED) ?: true
        if (isEnabled) {
            IrGenerationExtension.registerExtension(RiflessoIrGenerationExtension())
        }
    }
}
