/*
 * Keeps a background TCP connection that streams newline-delimited JSON events to hostName on port
 * 10080, opening a new connection after every drop. initialize reads a Config, stores the debug
 * flag, launches the pipeline and then sets isStartedFlow, the switch the pipeline watches. While
 * that switch is true, the pipeline repeatedly calls connect and then pauses for three seconds.
 * Each connect call sends a Hello, then interleaves Ping lines with Highlight lines mapped from
 * HighlightManager.events, and reports its progress through the private State flow.
 */
package ru.ixdavo.riflesso

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.writeStringUtf8
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import ru.ixdavo.riflesso.internal.HighlightEventMapper
import kotlin.time.Duration.Companion.seconds

/**
 * Centralized instance for initialization and configuration.
 */
public object Riflesso {

    /**
     * SupervisorJob keeps a failure in one launched coroutine, such as the state logger, from
     * cancelling the connection pipeline.
     */
    private val scope =
        CoroutineScope(Dispatchers.Default + CoroutineName("Riflesso") + SupervisorJob())

    private const val PORT = 10080

    private val RECONNECTION_INTERVAL = 3.seconds
    private val PING_INTERVAL = 3.seconds

    private val _stateFlow = MutableStateFlow<State>(State.Idle)
    /**
     * Becomes true only after the first initialize; because the pipeline reads it through
     * transformLatest, a later false would cancel the running reconnect loop.
     */
    private val isStartedFlow = MutableStateFlow(false)

    /**
     * Volatile because it is written under the initialize lock but read from coroutines on the
     * Default dispatcher.
     */
    @Volatile
    internal var isDebugLogsEnabled = false
        private set

    /**
     * Initializes the Riflesso library.
     * This function can be called multiple times, but only the first call will be taken into account.
     *
     * @param initializer A lambda function for configuration.
     */
    @Synchronized
    public fun initialize(initializer: (Config.() -> Unit)? = null) {
        // Later calls return here, so their initializers never run and their settings are ignored.
        if (isStartedFlow.value) {
            return
        }

        val config = Config().apply { initializer?.invoke(this) }

        // Must be set before initInternal, which checks it only once to decide whether to launch
        // the state logger.
        isDebugLogsEnabled = config.isDebugLogsEnabled
        initInternal()

        // Set last: the pipeline is already collecting this flow, and this change is what starts
        // the first connect.
        isStartedFlow.value = true
    }

    private fun initInternal() {
        // Emits a single SelectorManager, which is created only when the flow is collected in
        // scope.
        val selectorManagerFlow = flow {
            emit(SelectorManager(Dispatchers.Default))
        }

        selectorManagerFlow
            .transformLatest { selectorManager ->
                emitAll(
                    isStartedFlow.transformLatest { isStarted ->
                        emitAll(
                            if (isStarted) {
                                // Reconnect loop: runs until the flow is cancelled
                                callbackFlow<Unit> {
                                    while (isActive) {
                                        connect(selectorManager)
                                        // The pause follows every return from connect, whether the
                                        // connection attempt failed or an open stream ended, so
                                        // retries are spaced at least three seconds apart.
                                        delay(RECONNECTION_INTERVAL)
                                    }
                                }
                            } else {
                                emptyFlow()
                            }
                        )
                    }
                )
            }.launchIn(scope)
        if (isDebugLogsEnabled) {
            // StateFlow conflates values, so quick changes such as Connecting followed by Error
            // may log only the latest state.
            _stateFlow.onEach { logger.debug("New state: $it") }.launchIn(scope)
        }
    }

    private suspend fun connect(selectorManager: SelectorManager) {
        _stateFlow.value = State.Connecting
        val socket = try {
            aSocket(selectorManager)
                .tcp()
                .connect(hostName, PORT)
        } catch (throwable: Throwable) {
            _stateFlow.value = State.Error
            if (isDebugLogsEnabled) {
                logger.error(throwable)
            }
            // A failed connection only records Error; the caller's loop retries after
            // RECONNECTION_INTERVAL.
            return
        }

        try {
            // autoFlush sends each line as soon as it is written, since nothing else flushes this
            // channel.
            val sendChannel = socket.openWriteChannel(autoFlush = true)
            // The ping and the events are written from two coroutines, one at a time.
            val writeMutex = Mutex()

            _stateFlow.value = State.Connected
            try {
                val strHello = Json.encodeToString(
                    ConnectionEvent.serializer(),
                    ConnectionEvent.Hello("Hello")
                )

                // Every message is a single JSON object followed by a newline.
                sendChannel.writeStringUtf8("$strHello\n")

                // This flow never emits anything. It writes pings as a side effect and is typed as
                // Event only so it can be merged with HighlightManager.events.
                val pingFlow = flow<HighlightManager.Event> {
                    while (true) {
                        val strPing =
                            Json.encodeToString(ConnectionEvent.serializer(), ConnectionEvent.Ping())

                        writeMutex.withLock { sendChannel.writeStringUtf8("$strPing\n") }
                        delay(PING_INTERVAL)
                    }
                }

                val flowOfEvents = merge(pingFlow, HighlightManager.events)

                // The catch operator sees only failures from the merge, including ping writes, and
                // from the mapper. It records Error and ends the flow normally, so collect
                // returns, finally closes the socket and the caller reconnects. Write failures
                // inside onEach occur below catch and reach the catch block after it instead.
                flowOfEvents
                    .map { HighlightEventMapper.mapToHighlightEvent(it) }
                    .catch { throwable ->
                        _stateFlow.value = State.Error
                        if (isDebugLogsEnabled) {
                            logger.error(throwable)
                        }
                    }
                    .onEach { event ->
                        val strHighlight = Json.encodeToString(
                            ConnectionEvent.serializer(),
                            ConnectionEvent.Highlight(event)
                        )
                        writeMutex.withLock { sendChannel.writeStringUtf8("$strHighlight\n") }
                    }.collect()
            } catch (throwable: Throwable) {
                _stateFlow.value = State.Error
                if (isDebugLogsEnabled) {
                    logger.error(throwable)
                }
            } finally {
                // Closing on every exit path releases the socket before the next attempt opens a
                // new one.
                socket.close()
            }
        } catch (throwable: Throwable) {
            // Handles failures outside the inner try, such as opening the write channel or closing
            // the socket.
            _stateFlow.value = State.Error
            if (isDebugLogsEnabled) {
                logger.error(throwable)
            }
        }
    }

    public class Config {

        /**
         * Dump connection and internal states to logs to debug
         */
        public var isDebugLogsEnabled: Boolean = false
    }

    /**
     * Connection states
     */
    private enum class State {

        /**
         * Connection is inactive
         */
        Idle,

        /**
         * Attempting to connect to server
         */
        Connecting,

        /**
         * Connected to server and able to send information
         */
        Connected,

        /**
         * Critical connection error occurred. When this state is triggered, connection will continue to reconnect until it succeeds
         */
        Error
    }
}
