/*
 * Lists the two kinds of highlight that the builder can encode as an argument.
 */
package ru.ixdavo.riflesso

enum class HighlightType {
    Recomposition,
    Skip
}
