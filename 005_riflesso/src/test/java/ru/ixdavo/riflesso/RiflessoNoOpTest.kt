/*
 * Opens the listener port before initializing and waits a second: with the no-op runtime nothing
 * connects and the configuration block does not run.
 */
package ru.ixdavo.riflesso

import org.junit.Assert.assertFalse
import org.junit.Test
import java.net.ServerSocket
import java.net.SocketTimeoutException

class RiflessoNoOpTest {

    @Test
    fun initializeRunsNothingAndOpensNoConnection() {
        var configured = false
        ServerSocket(10080).use { server ->
            Riflesso.initialize { configured = true }
            server.soTimeout = 1000
            // Only a SocketTimeoutException lets the test pass; an accepted connection fails it.
            try {
                server.accept().close()
                throw AssertionError("the no-op runtime connected")
            } catch (expected: SocketTimeoutException) {
            }
        }
        assertFalse(configured)
    }
}
