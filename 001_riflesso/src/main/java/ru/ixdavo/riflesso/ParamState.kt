@file:JvmName("ParamStateKt")

package ru.ixdavo.riflesso

private const val SLOTS_PER_INT = 10

/**
 * A parameter's state as Compose encodes it in 3 bits of a `$dirty` variable, entry i being the
 * value i.
 */
@InternalRiflessoApi
enum class ParamState {
    Uncertain,
    Same,
    Different,
    Static,
    Unknown,
}

/**
 * Each variable's value is an Int holding SLOTS_PER_INT parameters, parameter i at bits
 * i * 3 + 1 .. i * 3 + 3. The states come out in the order of the variables. A value that names
 * no entry keeps its high bit, Unknown.
 */
internal fun getParamStates(variables: List<ValueDeclaration>): List<ParamState> =
    variables.flatMap { variable ->
        val dirty = variable.value as Int
        List(SLOTS_PER_INT) { slot ->
            val bits = (dirty shr (slot * 3 + 1)) and 0b111
            ParamState.entries.getOrElse(bits) { ParamState.Unknown }
        }
    }
