package ru.ixdavo.riflesso

/**
 * No-op implementation; functionally inert.
 */
object Riflesso {

    /**
     * The initializer is never invoked, so Config settings have no effect.
     */
    fun initialize(initializer: (Config.() -> Unit)? = null) {
        // no-op
    }

    class Config {
        var isDebugLogsEnabled: Boolean = false
    }
}
