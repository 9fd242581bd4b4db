package app.sdk.signal.util

import app.sdk.log.Logger

object RemoteCalls {

    /**
     * Runs a remote call. An exception is logged with the call's name and becomes null.
     */
    fun <T> safeCall(tag: String, name: String, block: () -> T): T? {
        return try {
            block()
        } catch (e: Exception) {
            Logger.error(tag, "$name error.", e)
            null
        }
    }
}
