package ru.ixdavo.riflesso.internal

import ru.ixdavo.riflesso.HighlightEvent
import ru.ixdavo.riflesso.HighlightManager
import ru.ixdavo.riflesso.getParamStates

internal object HighlightEventMapper {

    /**
     * Each param is paired with the state at the same index, and params without a state are
     * dropped. For example, three params and two states give two declarations.
     */
    fun mapToHighlightEvent(event: HighlightManager.Event): HighlightEvent {
        val paramsState = getParamStates(event.variables)
        return HighlightEvent(
            fileId = event.fileId,
            filePath = event.filePath,
            startOffset = event.startOffset,
            endOffset = event.endOffset,
            callableName = event.callableName,
            callableId = event.callableId,
            parentFunctionName = event.parentFunctionName,
            callablePackageName = event.callablePackageName,
            parentFunctionPackageName = event.parentFunctionPackageName,
            params = event.params.mapIndexedNotNull { index, item ->
                paramsState.getOrNull(index)?.let { state ->
                    HighlightEvent.ValueDeclaration(
                        name = item.name,
                        type = item.type,
                        value = item.value,
                        state = state,
                    )
                }
            },
            type = event.type,
        )
    }
}
