@file:JvmName("ParamStateKt")

package ru.ixdavo.riflesso

private const val SLOTS_PER_INT = 10
