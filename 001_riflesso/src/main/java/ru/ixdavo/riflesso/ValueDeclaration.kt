/*
 * Carries one named, typed value, which may be null.
 */
package ru.ixdavo.riflesso

@InternalRiflessoApi
data class ValueDeclaration(
    val name: String,
    val type: String,
    val value: Any?,
)
