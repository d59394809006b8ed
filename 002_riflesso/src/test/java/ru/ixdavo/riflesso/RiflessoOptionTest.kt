/*
 * Checks the compiler plugin's enable option without running a compilation. irExtensions parses a
 * value into a CompilerConfiguration with RiflessoCommandLineProcessor, lets
 * RiflessoComponentRegistrar register into a fresh ExtensionStorage, and counts the
 * IrGenerationExtension entries. The counts show the plugin on when the option is absent or true
 * and off when it is false.
 */
package ru.ixdavo.riflesso

import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.compiler.plugin.CliOption
import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

@OptIn(ExperimentalCompilerApi::class)
class RiflessoOptionTest {

    @Test
    fun isEnabledDecidesWhetherTheIrExtensionIsRegistered() {
        assertEquals(1, irExtensions(null))
        assertEquals(1, irExtensions("true"))
        assertEquals(0, irExtensions("false"))
    }

    @Test
    fun refusesAnUnknownOption() {
        // The name isEnable differs from the processor's own option, so processOption must reject
        // it with IllegalArgumentException.
        val option: AbstractCliOption = CliOption("isEnable", "<bool>", "misspelled", required = false)
        assertThrows(IllegalArgumentException::class.java) {
            RiflessoCommandLineProcessor().processOption(option, "true", CompilerConfiguration())
        }
    }

    /**
     * Parses the option, if any, and registers the plugin, as the compiler does: through the
     * AbstractCliOption overload of processOption.
     */
    private fun irExtensions(isEnabled: String?): Int {
        val configuration = CompilerConfiguration()
        val processor = RiflessoCommandLineProcessor()
        if (isEnabled != null) {
            // single() fails unless the processor declares exactly one option.
            val option: AbstractCliOption = processor.pluginOptions.single()
            processor.processOption(option, isEnabled, configuration)
        }
        val storage = CompilerPluginRegistrar.ExtensionStorage()
        with(RiflessoComponentRegistrar()) { storage.registerExtensions(configuration) }
        return storage.registeredExtensions[IrGenerationExtension].orEmpty().size
    }
}
