/*
 * Tests SignalSdk.sendGameInfo and release against SignalServiceStandIn through Robolectric's
 * shadowed bindService. Each test installs the assistant or leaves it out, sends once or more, and
 * then checks what the service received, the shadow application's bound and unbound connections,
 * and ShadowLog entries under the tag "SignalSdk". SignalSdk's state lasts for the whole process,
 * so resetObjects must run before every test.
 */
package app.signal

import android.os.RemoteException
import android.util.Log
import app.sdk.log.config.LogConfig
import app.signal.stubs.ASSISTANT_SERVICE
import app.signal.stubs.SignalServiceStandIn
import app.signal.stubs.installAssistant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SignalSdkTest {

    private val app = RuntimeEnvironment.getApplication()
    private val standIn = SignalServiceStandIn()

    /**
     * Sets SignalSdk's isBound, isInitialized and isSupported through reflection, and set(null, …)
     * needs them to be static. If any of them is renamed, getDeclaredField throws
     * NoSuchFieldException and every test fails.
     */
    @Before
    fun resetObjects() {
        // The objects outlive each test in the shared sandbox.
        mapOf("isBound" to false, "isInitialized" to false, "isSupported" to null).forEach { (name, value) ->
            SignalSdk::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        // Turns the log switch off, so debug counts start from zero no matter what an earlier test
        // left.
        LogConfig.update(false, false)
    }

    /**
     * The tests expect Unit when a send succeeds and null in every failing case.
     */
    private fun send(value: String = "{}") = runBlocking { SignalSdk.sendGameInfo(app, "scene", value) }

    /**
     * Compares each entry against a Log priority constant such as Log.WARN or Log.DEBUG.
     */
    private fun logs(type: Int) = ShadowLog.getLogsForTag("SignalSdk").filter { it.type == type }

    @Test
    fun sendsReachTheServiceInOrderOverOneBinding() {
        installAssistant(app, standIn)
        assertEquals(Unit, send("1"))
        assertEquals(Unit, send("2"))
        assertEquals(listOf("scene" to "1", "scene" to "2"), standIn.received)
        // Two sends with only one connection show that the binding is reused and not made again
        // for each call.
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
    }

    @Test
    fun assistantNotInstalledBindsNothing() {
        assertNull(send())
        // With no assistant package installed, the SDK is expected not to attempt a bind at all.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun unsupportedSendsNothingAndIsAskedOnce() {
        val standIn = object : SignalServiceStandIn() {
            var asked = 0
            override fun isSupport() = super.isSupport().also { asked++ }
        }
        standIn.supported = false
        installAssistant(app, standIn)
        assertNull(send())
        assertNull(send())
        // Checks that the isSupport answer is kept after the first ask, so the second send does
        // not ask the service again.
        assertEquals(1, standIn.asked)
        assertTrue(standIn.received.isEmpty())
    }

    @Test
    fun serviceThatNeverConnectsGivesNullAndWarns() {
        installAssistant(app, standIn)
        // Robolectric refuses to bind this component, so the wait is expected to end in a warning
        // that contains "timeout".
        shadowOf(app).declareComponentUnbindable(ASSISTANT_SERVICE)
        assertNull(send())
        assertTrue(logs(Log.WARN).any { "timeout" in it.msg })
    }

    @Test
    fun throwingRemoteCallIsLoggedAndGivesNull() {
        installAssistant(app, object : SignalServiceStandIn() {
            override fun sendGameInfo(keyName: String, keyValue: String) = throw RemoteException("gone")
        })
        assertNull(send())
        // Expects an error line that names the failing call and carries the RemoteException.
        assertTrue(logs(Log.ERROR).any { "sendGameInfo" in it.msg && it.throwable is RemoteException })
    }

    @Test
    fun failedSetupDropsItsBinding() {
        installAssistant(app, object : SignalServiceStandIn() {
            // A failure during setup must not leave a connection bound.
            override fun getVersionCode(): Int = throw RemoteException("gone")
        })
        assertNull(send())
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun debugLinesAreWrittenOnlyWhileTheAssistantSwitchesLogOn() {
        installAssistant(app, standIn)
        // Matches the app's package prefix, which shows that SignalSdk hands that package name to
        // Logger.
        val sendLines = { logs(Log.DEBUG).count { it.msg.startsWith("[${app.packageName}] sendGameInfo") } }
        send()
        assertEquals(0, sendLines())
        // The pair (false, true) turns logging on because LogConfig ORs the two flags.
        standIn.switchLog(false, true)
        send()
        assertEquals(1, sendLines())
        // When both flags are false the switch turns off again, so this send adds no line and the
        // count stays at 1.
        standIn.switchLog(false, false)
        send()
        assertEquals(1, sendLines())
    }

    @Test
    fun releaseUnregistersAndUnbindsAndTheNextSendBindsAgain() {
        installAssistant(app, standIn)
        send()
        runBlocking { SignalSdk.release() }
        assertEquals(0, standIn.callbacks.registeredCallbackCount)
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertEquals(Unit, send())
        assertEquals(1, standIn.callbacks.registeredCallbackCount)
        // Simulates the service dropping, and the next send is still expected to get through,
        // which gives three received pairs in total.
        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(ASSISTANT_SERVICE)
        assertEquals(Unit, send())
        assertEquals(3, standIn.received.size)
    }
}
