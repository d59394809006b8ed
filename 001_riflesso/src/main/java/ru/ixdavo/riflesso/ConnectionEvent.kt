/*
 * Defines the serializable message kinds a connection carries: a greeting, a ping and a wrapped
 * highlight event.
 */
package ru.ixdavo.riflesso

import kotlinx.serialization.Serializable

@Serializable
@InternalRiflessoApi
sealed interface ConnectionEvent {
    @Serializable
    data class Hello(val message: String) : ConnectionEvent

    /**
     * Ping is a plain class with identity equality, so two Ping instances never compare equal.
     */
    @Serializable
    class Ping : ConnectionEvent

    @Serializable
    data class Highlight(val value: HighlightEvent) : ConnectionEvent
}
