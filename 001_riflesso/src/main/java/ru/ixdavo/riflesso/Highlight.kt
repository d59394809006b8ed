/*
 * Packs one highlight report for a source range into a HighlightManager Event and dispatches it,
 * logging the event first when debug logs are on.
 */
@file:JvmName("HighlightManagerKt")

package ru.ixdavo.riflesso

@InternalRiflessoApi
fun highlight(
    filePath: String,
    fileId: String,
    startOffset: Int,
    endOffset: Int,
    callableName: String?,
    callableId: String,
    parentFunctionName: String?,
    callablePackageName: String?,
    parentFunctionPackageName: String?,
    params: List<ValueDeclaration>,
    variables: List<ValueDeclaration>,
    type: HighlightType,
) {
    val event = HighlightManager.Event(
        filePath = filePath,
        fileId = fileId,
        startOffset = startOffset,
        endOffset = endOffset,
        callableName = callableName,
        callableId = callableId,
        parentFunctionName = parentFunctionName,
        callablePackageName = callablePackageName,
        parentFunctionPackageName = parentFunctionPackageName,
        params = buildList {
            // Event.params gets the parameters followed by the variables, so each variable shows
            // up in both params and variables.
            addAll(params)
            addAll(variables)
        },
        variables = variables,
        type = type,
    )
    if (Riflesso.isDebugLogsEnabled) {
        logger.debug(event.toString())
    }

    // Returns at once; the event goes to HighlightManager's shared flow rather than to a
    // caller-visible result.
    HighlightManager.dispatch(event)
}
