/*
 * Checks three things: how Compose's $dirty bits decode into ParamState values, how
 * HighlightEventMapper pairs those states with params, and the JSON that
 * AnyAsStringOrPrimitiveSerializer writes for values. The tests are independent. The helper at the
 * end builds a minimal event that differs only in its params and variables.
 */
package ru.ixdavo.riflesso

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.ixdavo.riflesso.internal.AnyAsStringOrPrimitiveSerializer
import ru.ixdavo.riflesso.internal.HighlightEventMapper

class HighlightEventMapperTest {

    @Test
    fun decodesThreeBitsAParamFromEachDirtyVariableInTurn() {
        // Slots 0..4 of $dirty hold Uncertain, Same, Different, Static, Unknown; bit 0 is set and
        // belongs to no param. Slot 0 of $dirty1 holds Static, its slot 9 Different.
        val dirty = 0b1 or (1 shl 4) or (2 shl 7) or (3 shl 10) or (4 shl 13)
        // Slot 9 covers bits 28..30, so 2 shl 28 lands there, and 3 shl 1 fills slot 0.
        val dirty1 = (3 shl 1) or (2 shl 28)

        val states = getParamStates(
            listOf(ValueDeclaration("\$dirty", "Int", dirty), ValueDeclaration("\$dirty1", "Int", dirty1)),
        )

        // Two variables of ten slots each give 20 states, whatever their values.
        assertEquals(20, states.size)
        assertEquals(
            listOf(ParamState.Uncertain, ParamState.Same, ParamState.Different, ParamState.Static, ParamState.Unknown),
            states.take(5),
        )
        assertEquals(ParamState.Static, states[10])
        assertEquals(ParamState.Different, states[19])
    }

    @Test
    fun pairsParamsWithStatesByIndexAndDropsThoseWithout() {
        val params = List(11) { ValueDeclaration("p$it", "Int", it) }

        // 0b0100 holds 2 at bits 1..3, which is Different in slot 0, and 0 (Uncertain) in the
        // other nine slots, so eleven params meet only ten states.
        val event = HighlightEventMapper.mapToHighlightEvent(event(params, listOf(ValueDeclaration("\$dirty", "Int", 0b0100))))

        assertEquals(params.take(10).map { it.name }, event.params.map { it.name })
        assertEquals(ParamState.Different, event.params[0].state)
        // With no variables there are no states, so every param is dropped.
        assertEquals(emptyList<Any>(), HighlightEventMapper.mapToHighlightEvent(event(params, emptyList())).params)
    }

    @Test
    fun writesValuesAsPrimitivesNullOrText() {
        fun encode(value: Any?) = Json.encodeToString(AnyAsStringOrPrimitiveSerializer, value)

        assertEquals("null", encode(null))
        assertEquals("\"hi\"", encode("hi"))
        assertEquals("2.5", encode(2.5))
        assertEquals("true", encode(true))
        // A List is not a String, Number or Boolean, so it is written as its toString() in quotes.
        assertEquals("\"[1, 2]\"", encode(listOf(1, 2)))
        assertEquals(7L, Json.decodeFromString(AnyAsStringOrPrimitiveSerializer, "7"))
    }

    private fun event(params: List<ValueDeclaration>, variables: List<ValueDeclaration>) = HighlightManager.Event(
        filePath = "Screen.kt",
        fileId = "id",
        startOffset = 0,
        endOffset = 1,
        callableName = "Screen",
        callableId = "callable",
        parentFunctionName = null,
        callablePackageName = null,
        parentFunctionPackageName = null,
        params = params,
        variables = variables,
        type = HighlightType.Skip,
    )
}
