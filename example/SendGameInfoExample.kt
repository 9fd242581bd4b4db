/*
 * Runs a single sendGameInfo call under Robolectric against a SignalServiceStandIn that
 * installAssistant registers, then prints the call's result and the pairs the service received.
 * The key and value come from the system properties "key" and "value", which default to "scene"
 * and "{}". The SDK is released before the result leaves runBlocking.
 */
package app.signal.example

import app.signal.SignalSdk
import app.signal.stubs.SignalServiceStandIn
import app.signal.stubs.installAssistant
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog

/** A game sends one key and JSON value to the assistant (the stand-in), then releases the SDK. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SendGameInfoExample {

    @Test
    fun sendGameInfo() {
        // Sends Android log output to the console, so Logger lines show up beside the printed
        // result.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val standIn = SignalServiceStandIn()
        installAssistant(app, standIn)
        val result = runBlocking {
            SignalSdk.sendGameInfo(app, System.getProperty("key", "scene"), System.getProperty("value", "{}")).also {
                // Runs inside also, so release happens after the send and in the same coroutine,
                // and the block still returns the send's result.
                SignalSdk.release()
            }
        }
        println("sendGameInfo returned: $result; the assistant received: ${standIn.received}")
    }
}
