package ru.ixdavo.riflesso

internal val logger: Logger = AndroidLogger()

/**
 * The desktop listener's host. A device or emulator reaches it after
 * `adb reverse tcp:10080 tcp:10080`.
 */
internal const val hostName: String = "localhost"
