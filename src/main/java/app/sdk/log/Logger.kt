/*
 * Writes messages to android.util.Log with the name from setPackageName as a bracketed prefix.
 * Verbose and debug lines are written only while LogConfig.isLogOn is true, and info, warn and
 * error lines are always written.
 */
package app.sdk.log

import android.util.Log
import app.sdk.log.config.LogConfig

object Logger {

    private var packageName: String = ""

    fun setPackageName(name: String) {
        packageName = name
    }

    private fun line(message: String) = "[$packageName] $message"

    fun verbose(tag: String, message: String) {
        // This is the check that the debug test in SignalSdkTest relies on when it counts lines
        // with the switch on and off.
        if (LogConfig.isLogOn) Log.v(tag, line(message))
    }

    fun debug(tag: String, message: String) {
        if (LogConfig.isLogOn) Log.d(tag, line(message))
    }

    fun info(tag: String, message: String) {
        Log.i(tag, line(message))
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, line(message))
    }

    fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, line(message), throwable)
    }
}
