/*
 * Holds the plugin id that the command-line processor reports to the compiler.
 */
package ru.ixdavo.riflesso

object BuildConfig {
    const val KOTLIN_PLUGIN_ID: String = "ru.ixdavo.riflesso.compiler-plugin"
}
