/*
 * Keeps the application context from the most recent init call, and is null before init.
 */
package app.signal

import android.content.Context

object SignalEnvironment {

    var appContext: Context? = null
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
    }
}
