/*
 * Tells whether a highlight reports a recomposition or a skip.
 */
package ru.ixdavo.riflesso

@InternalRiflessoApi
enum class HighlightType {
    Recomposition,
    Skip
}
