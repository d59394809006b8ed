/*
 * Streams highlight events to a TCP server as newline-delimited JSON, reconnecting for as long as
 * it is started. The first initialize call sets the started flag, and initInternal reacts to it by
 * looping: run connect, then pause. Each connection sends a hello message, then merges a ping loop
 * with HighlightManager events and writes each converted highlight to the socket. All work runs in
 * one supervisor scope, and connection progress is kept in a private state flow.
 */
package ru.ixdavo.riflesso

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.writeStringUtf8
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json

object Riflesso {

    /**
     * Because the method is synchronized and checks the started flag first, only the first call
     * has any effect. Config is applied before initInternal, so the debug-log collector sees the
     * final setting.
     */
    @Synchronized
    fun initialize(initializer: (Config.() -> Unit)? = null) {
        if (isStartedFlow.value) {
            return
        }
        val config = Config()
        initializer?.invoke(config)
        isDebugLogsEnabled = config.isDebugLogsEnabled
        initInternal()
        isStartedFlow.value = true
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun initInternal() {
        // The selector manager is created once and lives as long as the launched collection.
        // Switching on isStartedFlow starts or cancels the reconnect loop whenever the flag
        // changes.
        flow { emit(SelectorManager(Dispatchers.Default)) }
            .flatMapLatest { selectorManager ->
                isStartedFlow.flatMapLatest { isStarted ->
                    if (isStarted) {
                        // Keeps reconnecting while started, pausing between attempts.
                        callbackFlow<Unit> {
                            // connect returns only when a connection ends or fails. So each pass
                            // is one attempt followed by a three-second pause, and this
                            // callbackFlow never emits anything.
                            while (isActive) {
                                connect(selectorManager)
                                delay(RECONNECTION_INTERVAL)
                            }
                        }
                    } else {
                        emptyFlow()
                    }
                }
            }
            .launchIn(scope)

        // The state logger is attached only if debug logs were enabled at the first initialize.
        if (isDebugLogsEnabled) {
            _stateFlow.onEach { logger.debug("New state: $it") }.launchIn(scope)
        }
    }

    /**
     * Errors never escape this method; they set Error, so the caller's loop keeps retrying.
     */
    private suspend fun connect(selectorManager: SelectorManager) {
        _stateFlow.value = State.Connecting
        try {
            val socket = aSocket(selectorManager).tcp().connect(hostName, PORT)
            // Auto-flush sends each line as soon as it is written.
            val sendChannel = socket.openWriteChannel(autoFlush = true)
            _stateFlow.value = State.Connected
            try {
                // The hello message always goes out first, ahead of any ping or highlight.
                val initialBytes = Json.encodeToString(ConnectionEvent.serializer(), ConnectionEvent.Hello("Hello"))
                sendChannel.writeStringUtf8(initialBytes + '\n')

                merge(
                    flow<HighlightManager.Event> {
                        // Pings are written directly and this flow never emits, so only
                        // HighlightManager events reach the mapping below.
                        while (true) {
                            val pingBytes = Json.encodeToString(ConnectionEvent.serializer(), ConnectionEvent.Ping())
                            sendChannel.writeStringUtf8(pingBytes + '\n')
                            delay(PING_INTERVAL)
                        }
                    },
                    HighlightManager.events,
                )
                    .map(::mapToHighlightEvent)
                    .catch {
                        _stateFlow.value = State.Error
                        if (isDebugLogsEnabled) {
                            logger.error(it)
                        }
                    }
                    .map { Json.encodeToString(ConnectionEvent.serializer(), ConnectionEvent.Highlight(it)) }
                    .onEach { sendChannel.writeStringUtf8(it + '\n') }
                    .collect()
            } catch (ex: Throwable) {
                _stateFlow.value = State.Error
                if (isDebugLogsEnabled) {
                    logger.error(ex)
                }
            } finally {
                // Closing here runs on every exit, so each retry opens a fresh socket.
                socket.close()
            }
        } catch (ex: Throwable) {
            // This catches failures to open the socket itself, which is then never closed.
            _stateFlow.value = State.Error
            if (isDebugLogsEnabled) {
                logger.error(ex)
            }
        }
    }

    /**
     * Each param is paired with the state at the same index, and params without a state are
     * dropped. For example, three params and two states give two declarations.
     */
    private fun mapToHighlightEvent(event: HighlightManager.Event): HighlightEvent {
        val paramsState = getParamStates(event.variables)
        return HighlightEvent(
            fileId = event.fileId,
            filePath = event.filePath,
            startOffset = event.startOffset,
            endOffset = event.endOffset,
            callableName = event.callableName,
            callableId = event.callableId,
            parentFunctionName = event.parentFunctionName,
            callablePackageName = event.callablePackageName,
            parentFunctionPackageName = event.parentFunctionPackageName,
            params = event.params.mapIndexedNotNull { index, item ->
                paramsState.getOrNull(index)?.let { state ->
                    HighlightEvent.ValueDeclaration(
                        name = item.name,
                        type = item.type,
                        value = item.value,
                        state = state,
                    )
                }
            },
            type = event.type,
        )
    }

    class Config {
        var isDebugLogsEnabled: Boolean = false
    }

    private enum class State {
        Idle,
        Connecting,
        Connected,
        Error,
    }

    /**
     * The SupervisorJob keeps a failing child, such as the state logger, from cancelling the
     * connection loop.
     */
    private val scope = CoroutineScope(Dispatchers.Default + CoroutineName("Riflesso") + SupervisorJob())
    private const val PORT: Int = 10080

    private val RECONNECTION_INTERVAL: Duration = 3.toDuration(DurationUnit.SECONDS)
    private val PING_INTERVAL: Duration = 3.toDuration(DurationUnit.SECONDS)
    private val _stateFlow: MutableStateFlow<State> = MutableStateFlow(State.Idle)
    private val isStartedFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Volatile because the value is written under initialize's lock and read from coroutines on
     * Dispatchers.Default.
     */
    @Volatile
    internal var isDebugLogsEnabled: Boolean = false
        private set
}
