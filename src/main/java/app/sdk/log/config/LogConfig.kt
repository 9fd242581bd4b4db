package app.sdk.log.config

object LogConfig {

    // The assistant's log switch: off until the assistant turns it on.
    @Volatile
    var isLogOn: Boolean = false
        private set

    fun update(isQELogOn: Boolean, isQELogOnMTK: Boolean) {
        isLogOn = isQELogOn || isQELogOnMTK
    }
}
