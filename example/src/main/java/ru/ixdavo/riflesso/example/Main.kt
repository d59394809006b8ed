/*
 * Plays an app's part: it starts Riflesso and runs a small composition without UI whose state
 * changes about once a second, so that the listener sees Recomposition and Skip events.
 */
package ru.ixdavo.riflesso.example

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ru.ixdavo.riflesso.Riflesso

fun main() {
    Riflesso.initialize()
    runBlocking { runComposition(changes = 4) }
}

/**
 * Composes App, then changes its state [changes] times, once a second.
 */
suspend fun runComposition(changes: Int) = coroutineScope {
    val clock = BroadcastFrameClock()
    val frames = launch {
        while (isActive) {
            clock.sendFrame(System.nanoTime())
            delay(16)
        }
    }
    val recomposer = Recomposer(coroutineContext + clock)
    launch(clock) { recomposer.runRecomposeAndApplyChanges() }
    val composition = Composition(UnitApplier, recomposer)

    var count by mutableIntStateOf(0)
    composition.setContent { App(count) }
    repeat(changes) {
        delay(1000)
        count++
        Snapshot.sendApplyNotifications()
    }
    delay(1000)

    composition.dispose()
    recomposer.cancel()
    frames.cancel()
}

@Composable
fun App(count: Int) {
    Counter(count)
    Title("Riflesso")
    Greeting("Compose")
    Card { Counter(count * 10) }
}

/** Its input changes each time, so it recomposes each time. */
@Composable
fun Counter(count: Int) {
    Text("Count: $count")
}

/** Its input never changes, so it is skipped after the first composition. */
@Composable
fun Title(title: String) {
    Text(title)
}

@Composable
fun Greeting(name: String, punctuation: String = "!") {
    Text("Hello, $name$punctuation")
}

/** The lambda's events name App, where it is written, as their parent. */
@Composable
fun Card(content: @Composable () -> Unit) {
    content()
}

/** The screen: prints each text that it shows. */
@Composable
fun Text(text: String) {
    SideEffect { println(text) }
}

private object UnitApplier : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) = Unit

    override fun insertBottomUp(index: Int, instance: Unit) = Unit

    override fun remove(index: Int, count: Int) = Unit

    override fun move(from: Int, to: Int, count: Int) = Unit

    override fun onClear() = Unit
}
