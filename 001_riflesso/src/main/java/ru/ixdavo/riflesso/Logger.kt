/*
 * Receives thrown errors and plain-text debug messages the library reports.
 */
package ru.ixdavo.riflesso

interface Logger {
    fun error(error: Throwable)

    fun debug(message: String)
}
