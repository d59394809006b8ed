/*
 * Runs the example's main on its own thread while the test acts as the listener. It collects the
 * value object of each Highlight line until the app thread ends, then checks for events the
 * example is built to produce. Reading depends on lines still arriving, because takeWhile checks
 * app.isAlive only when a line comes.
 */
package ru.ixdavo.riflesso.example

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket
import kotlin.concurrent.thread

class ExampleTest {

    @Test
    fun listenerSeesRecompositionAndSkipOfTheExamplesComposables() {
        ServerSocket(10080).use { server ->
            server.soTimeout = 10_000
            // main starts the runtime, which must connect to this server, already listening.
            val app = thread { main() }
            val events = server.accept().use { socket ->
                socket.soTimeout = 10_000
                // A Ping line comes every 3 s, so reading ends soon after the app does.
                socket.getInputStream().bufferedReader().lineSequence()
                    .takeWhile { app.isAlive }
                    .filter { "Highlight" in it }
                    .map { Json.parseToJsonElement(it).jsonObject.getValue("value").jsonObject }
                    .toList()
            }

            // parentFunctionName may be JSON null, which contentOrNull turns into null to match
            // the default.
            fun seen(callable: String, type: String, parent: String? = null) = events.any {
                it.string("callableName") == callable && it.string("type") == type && it.string("parentFunctionName") == parent
            }
            assertTrue(events.toString(), seen("Counter", "Recomposition"))
            assertTrue(events.toString(), seen("Title", "Skip"))
            assertTrue(events.toString(), seen("<anonymous>", "Recomposition", parent = "App"))
            val counterValues = events.filter { it.string("callableName") == "Counter" }
                .map { it.getValue("params").jsonArray.first().jsonObject.string("value") }
            // After four changes count is 4, so Card's Counter gets 4 * 10 = 40.
            assertTrue(counterValues.toString(), "40" in counterValues)
        }
    }

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.contentOrNull
}
