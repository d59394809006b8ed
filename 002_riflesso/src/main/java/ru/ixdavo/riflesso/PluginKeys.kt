/*
 * Configuration key that links the parsed isEnabled option to the component registrar.
 */
package ru.ixdavo.riflesso

import org.jetbrains.kotlin.config.CompilerConfigurationKey

object PluginKeys {
    val IS_ENABLED: CompilerConfigurationKey<Boolean> = CompilerConfigurationKey("isEnabled")
}
