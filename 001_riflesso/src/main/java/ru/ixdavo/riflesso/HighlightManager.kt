/*
 * Fans highlight events out through one shared flow: dispatch pushes each Event in, and events
 * exposes the same stream read-only to collectors.
 */
package ru.ixdavo.riflesso

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

internal object HighlightManager {
    data class Event(
        val filePath: String,
        val fileId: String,
        val startOffset: Int,
        val endOffset: Int,
        val callableName: String?,
        val callableId: String,
        val parentFunctionName: String?,
        val callablePackageName: String?,
        val parentFunctionPackageName: String?,
        val params: List<ValueDeclaration>,
        val variables: List<ValueDeclaration>,
        val type: HighlightType,
    )

    /**
     * With no replay, events emitted while nobody collects are lost; the unbounded extra buffer
     * keeps tryEmit from failing when collectors lag.
     */
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = Int.MAX_VALUE)

    val events: Flow<Event> = _events

    fun dispatch(event: Event) {
        _events.tryEmit(event)
    }
}
