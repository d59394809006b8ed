/*
 * Runs the Android runtime under Robolectric with debug logs on and uses ShadowLog to check what
 * reaches the tag Riflesso: connection states, a failed-connect error and the text of a
 * highlighted event. awaitLog polls the captured logs, so each step waits on the runtime's own
 * progress rather than on a fixed delay.
 */
package ru.ixdavo.riflesso

import android.util.Log
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.ConnectException
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RiflessoDebugLogsTest {

    @Test
    fun logsStatesEventTextAndErrors() {
        Riflesso.initialize { isDebugLogsEnabled = true }
        // Only the first call counts, so this one leaves the logs on.
        Riflesso.initialize { isDebugLogsEnabled = false }

        // No listener runs yet, so the first attempt is refused.
        awaitLog { it.type == Log.ERROR && it.throwable is ConnectException }
        // The test plays the desktop listener on the port the runtime connects to.
        ServerSocket(10080).use { server ->
            server.soTimeout = 10_000
            server.accept().use {
                awaitLog { it.msg == "New state: Connected" }
                highlight("Screen.kt", "id", 0, 1, "Screen", "callable", null, null, null, emptyList(), emptyList(), HighlightType.Skip)
            }
        }

        val messages = ShadowLog.getLogsForTag("Riflesso").mapNotNull { it.msg }
        assertTrue(messages.toString(), messages.containsAll(listOf("New state: Connecting", "New state: Error")))
        assertTrue(messages.toString(), messages.any { it.startsWith("Event(filePath=Screen.kt") && "type=Skip" in it })
    }

    private fun awaitLog(predicate: (ShadowLog.LogItem) -> Boolean) {
        // After ten seconds the assertion inside the loop fails the test instead of waiting
        // forever.
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowLog.getLogsForTag("Riflesso").none(predicate)) {
            assertTrue("no such log entry", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
    }
}
