/*
 * Declares the plugin's single optional command-line option and stores its parsed value in the
 * compiler configuration under PluginKeys.IS_ENABLED, where the registrar reads it.
 */
package ru.ixdavo.riflesso

import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.compiler.plugin.CliOption
import org.jetbrains.kotlin.compiler.plugin.CommandLineProcessor
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import org.jetbrains.kotlin.config.CompilerConfiguration

@OptIn(ExperimentalCompilerApi::class)
class RiflessoCommandLineProcessor : CommandLineProcessor {
    companion object {
        val IS_ENABLED = CliOption(
                optionName = "isEnabled",
                valueDescription = "<bool>",
                description = "Option 4",
                required = false,
            )
    }

    override val pluginId: String = BuildConfig.KOTLIN_PLUGIN_ID
    override val pluginOptions: Collection<CliOption> = listOf(IS_ENABLED)

    override fun processOption(option: AbstractCliOption, value: String, configuration: CompilerConfiguration) {
        return when (option) {
            // toBoolean is true only for "true" in any letter case, so values such as "yes" or "1"
            // disable the plugin; any unknown option throws.
            IS_ENABLED -> configuration.put(PluginKeys.IS_ENABLED, value.toBoolean())
            else -> throw IllegalArgumentException("Unknown option $option")
        }
    }
}
