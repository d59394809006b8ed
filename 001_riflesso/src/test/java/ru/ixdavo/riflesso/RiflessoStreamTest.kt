/*
 * Acts as the desktop listener on port 10080 and checks the lines of JSON the runtime sends: a
 * Hello line, a Ping line, then each highlight with its params paired to their decoded states. The
 * listener starts only after the runtime's first attempt is refused, so the test also depends on
 * the runtime retrying. The last part floods the socket and checks that all 100 large events still
 * arrive as lines.
 */
package ru.ixdavo.riflesso

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.ServerSocket

class RiflessoStreamTest {

    @Test
    fun streamsHelloPingAndHighlightOnceTheListenerStartsLate() {
        Riflesso.initialize()
        // The first attempt is refused; the runtime reconnects once the listener runs.
        Thread.sleep(1000)
        ServerSocket(10080).use { server ->
            server.soTimeout = 10_000
            server.accept().use { socket ->
                socket.soTimeout = 10_000
                val lines = socket.getInputStream().bufferedReader().lineSequence().iterator()
                assertEquals("""{"type":"ru.ixdavo.riflesso.ConnectionEvent.Hello","message":"Hello"}""", lines.next())
                assertEquals("""{"type":"ru.ixdavo.riflesso.ConnectionEvent.Ping"}""", lines.next())

                // $dirty holds Same for text and Different for count.
                highlight(
                    filePath = "Screen.kt",
                    fileId = "id",
                    startOffset = 1,
                    endOffset = 9,
                    callableName = "Screen",
                    callableId = "callable",
                    parentFunctionName = "App",
                    callablePackageName = "app",
                    parentFunctionPackageName = "app",
                    params = listOf(ValueDeclaration("text", "String", "hi"), ValueDeclaration("count", "Int", 3)),
                    variables = listOf(ValueDeclaration("\$dirty", "Int", 0b0010_0010)),
                    type = HighlightType.Recomposition,
                )

                val line = lines.asSequence().first { "Highlight" in it }
                val value = Json.parseToJsonElement(line).jsonObject.getValue("value").jsonObject
                assertEquals("Screen", value.string("callableName"))
                assertEquals("App", value.string("parentFunctionName"))
                assertEquals("Recomposition", value.string("type"))
                val params = value.getValue("params").jsonArray.map { it.jsonObject }
                // The variable follows the two params, so the third entry is $dirty with its own
                // value.
                assertEquals(listOf("text", "count", "\$dirty"), params.map { it.string("name") })
                // string() takes the primitive's content, so numbers compare as text: 3 gives "3"
                // and 0b0010_0010 gives "34".
                assertEquals(listOf("hi", "3", "34"), params.map { it.string("value") })
                // (34 shr 1) and 7 is 1, Same; (34 shr 4) and 7 is 2, Different; (34 shr 7) and 7
                // is 0, Uncertain, the state paired with $dirty.
                assertEquals(listOf("Same", "Different", "Uncertain"), params.map { it.string("state") })

                // Unread, these fill the socket, so a ping is written while an event write waits.
                val path = "x".repeat(200_000)
                // About 20 million characters written with no reader fill the socket buffers, so
                // later writes block.
                repeat(100) {
                    highlight(path, "id", 0, 0, "Big", "big", null, null, null, emptyList(), emptyList(), HighlightType.Skip)
                }
                // The four-second wait lets a ping fall due while writes are blocked; reading must
                // then still find all 100 Highlight lines.
                Thread.sleep(4000)
                assertEquals(100, lines.asSequence().filter { "Highlight" in it }.take(100).count())
            }
        }
    }

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content
}
