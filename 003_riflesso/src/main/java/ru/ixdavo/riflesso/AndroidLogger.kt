/*
 * Sends logger output to Android logcat under one fixed tag, with plain messages at debug level
 * and throwables at error level.
 */
package ru.ixdavo.riflesso

import android.util.Log

/**
 * Logger for Android. Logs all messages with "Riflesso" tag
 *
 * @see [Logger]
 */
internal class AndroidLogger : Logger {

    override fun debug(message: String) {
        Log.d(TAG, message)
    }

    override fun error(error: Throwable) {
        Log.e(TAG, null, error)
    }

    companion object {
        private const val TAG: String = "Riflesso"
    }
}
