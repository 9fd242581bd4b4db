/*
 * A stand-in for the game-assistant app's service, the host that SignalSdk binds and that is not
 * rebuilt here. For the example and the tests only, under Robolectric.
 */
package app.signal.stubs

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageInfo
import android.os.RemoteCallbackList
import app.sdk.signal.aidl.IAssistantCallback
import app.sdk.signal.aidl.ISignalService
import org.robolectric.Shadows.shadowOf

val ASSISTANT_SERVICE = ComponentName("com.oplus.games", "com.oplus.signal.SignalService")

open class SignalServiceStandIn : ISignalService.Stub() {

    var supported = true
    val received = mutableListOf<Pair<String, String>>()
    val callbacks = RemoteCallbackList<IAssistantCallback>()

    override fun getVersionCode() = 1

    override fun isSupport() = supported

    override fun sendGameInfo(keyName: String, keyValue: String) {
        received += keyName to keyValue
    }

    override fun registerAssistantCallback(callback: IAssistantCallback) {
        callbacks.register(callback)
    }

    override fun unregisterAssistantCallback(callback: IAssistantCallback) = callbacks.unregister(callback)

    /** Tells every registered callback that the assistant's log switch changed. */
    fun switchLog(isQELogOn: Boolean, isQELogOnMTK: Boolean) {
        val count = callbacks.beginBroadcast()
        try {
            for (i in 0 until count) callbacks.getBroadcastItem(i).onLogStateChange(isQELogOn, isQELogOnMTK)
        } finally {
            callbacks.finishBroadcast()
        }
    }
}

/** The host's part: installs the assistant's package and hands [standIn] to bindService for its service. */
fun installAssistant(app: Application, standIn: SignalServiceStandIn) {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = ASSISTANT_SERVICE.packageName })
    shadowOf(app).setComponentNameAndServiceForBindService(ASSISTANT_SERVICE, standIn)
}
